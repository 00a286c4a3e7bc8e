/*
 * Tests NativeTelemetryCallback, which takes the raw values native code passes and delivers an
 * Event to a sink lambda; here the sink fills a list. The tests cover ordinal-to-kind mapping, the
 * callback keeping its own copy of the hash, exceptions from the sink being swallowed, and Event
 * comparing its hash by content.
 */
package ai.mivorio.beauty

import org.junit.Assert.assertEquals
import org.junit.Test

class NativeTelemetryCallbackTest {
    private val events = mutableListOf<Event>()
    private val callback = NativeTelemetryCallback { events += it }

    @Test
    fun eventsReachTheSink() {
        val hash = byteArrayOf(1, 2, 3)
        callback.onNativeEvent(2, "skin", hash, 7L, 4)
        // Changing the caller's array afterwards must not alter the recorded event.
        hash[0] = 9
        assertEquals(Event(EventKind.LicenseDenied, "skin", byteArrayOf(1, 2, 3), 7L, 4), events.single())
    }

    @Test
    fun unknownOrdinalsBecomeReserved2() {
        // Ordinal 5 is one past the last of the five kinds and -1 is below the first; both become
        // Reserved2.
        callback.onNativeEvent(5, "", ByteArray(0), 0L, 0)
        callback.onNativeEvent(-1, "", ByteArray(0), 0L, 0)
        assertEquals(listOf(EventKind.Reserved2, EventKind.Reserved2), events.map { it.kind })
    }

    @Test
    fun aThrowingSinkIsSwallowed() {
        // The test passes only if the sink's exception does not escape.
        NativeTelemetryCallback { error("sink failed") }.onNativeEvent(0, "face", ByteArray(1), 0L, 0)
    }

    @Test
    fun eventsCompareHashesByContent() {
        val a = Event(EventKind.ModuleStarted, "face", byteArrayOf(1), 1L, 0)
        // These are distinct arrays with equal content, so equality and hashCode must use content.
        val b = a.copy(deviceIdHash = byteArrayOf(1))
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
    }
}
