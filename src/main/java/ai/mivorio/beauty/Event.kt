/*
 * Carries one telemetry event as a value, overriding equality and hashing so the device-id hash is
 * compared by byte content rather than by array reference.
 */
package ai.mivorio.beauty

/**
 * One telemetry event.
 */
data class Event(
    val kind: EventKind,
    val moduleName: String,
    val deviceIdHash: ByteArray,
    val monotonicNanos: Long,
    val denyReasonCode: Int,
) {
    override fun equals(other: Any?): Boolean =
        other is Event &&
            kind == other.kind &&
            moduleName == other.moduleName &&
            deviceIdHash.contentEquals(other.deviceIdHash) &&
            monotonicNanos == other.monotonicNanos &&
            denyReasonCode == other.denyReasonCode

    /**
     * Folds each field with multiplier 31, hashing the byte array by content so equal events hash
     * equally.
     */
    override fun hashCode(): Int {
        var r = kind.hashCode()
        r = 31 * r + moduleName.hashCode()
        r = 31 * r + deviceIdHash.contentHashCode()
        r = 31 * r + monotonicNanos.hashCode()
        r = 31 * r + denyReasonCode
        return r
    }
}
