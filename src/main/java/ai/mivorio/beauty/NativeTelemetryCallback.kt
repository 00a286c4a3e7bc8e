package ai.mivorio.beauty

import com.facebook.jni.annotations.DoNotStrip

/**
 * Adapter that native code calls to hand telemetry events to a JVM [TelemetrySink].
 *
 * `@DoNotStrip` keeps the class and method names alive for the native side.
 */
@DoNotStrip
class NativeTelemetryCallback(private val sink: TelemetrySink) {
    @DoNotStrip
    fun onNativeEvent(
        kindOrdinal: Int,
        moduleName: String,
        deviceIdHash: ByteArray,
        monotonicNs: Long,
        denyReasonCode: Int,
    ) {
        val kinds = EventKind.values()
        // An ordinal outside EventKind's range becomes Reserved2 instead of throwing, so an
        // unknown kind from native code still reaches the sink.
        val kind = if (kindOrdinal in 0..kinds.lastIndex) kinds[kindOrdinal] else EventKind.Reserved2
        // The hash is copied so the event does not share the array native code passed in.
        val safe = Event(
            kind,
            moduleName,
            deviceIdHash.copyOf(),
            monotonicNs,
            denyReasonCode,
        )
        // A throwing sink must not unwind into the native caller.
        try {
            sink.onEvent(safe)
        } catch (_: Throwable) { /* swallow */ }
    }
}
