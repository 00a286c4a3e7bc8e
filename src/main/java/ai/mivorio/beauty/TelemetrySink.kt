package ai.mivorio.beauty

/**
 * Consumer-pluggable sink for licence and module lifecycle events.
 */
fun interface TelemetrySink {
    /**
     * Exceptions thrown here are caught and dropped by NativeTelemetryCallback.
     */
    fun onEvent(event: Event)
}
