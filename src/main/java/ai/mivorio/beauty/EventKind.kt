package ai.mivorio.beauty

/**
 * Kind of a telemetry [Event]. Native code sends the ordinal, so the order is fixed.
 */
enum class EventKind {
    ModuleStarted,
    ModuleStopped,
    LicenseDenied,
    Reserved1,
    Reserved2,
}
