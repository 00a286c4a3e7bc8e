/*
 * Robolectric tests of ArEngine. JUnit builds a fresh engine per test from the application
 * context, with a telemetry sink that appends every Event to a list. Assertions can therefore
 * inspect the events in the order they were emitted. The tests cover host identity, refused
 * licences, module start and stop, parameter ranges, device hash length and frame checks.
 */
package ai.mivorio.beauty

import ai.mivorio.beauty.license.installSigningCertificate
import ai.mivorio.beauty.license.signingCertificateSha256
import ai.mivorio.beauty.license.testCertificate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Event>()
    /**
     * The sink is attached before any test call, so events from every later call are recorded.
     */
    private val engine = ArEngine.create(context).apply { setTelemetrySink { events += it } }

    @Test
    fun hostIdentityTakesTheAppsSigningCertificate() {
        installSigningCertificate(context, testCertificate().encoded)
        // The colon-separated hex digest of the installed certificate is accepted, and an empty
        // digest is refused.
        assertTrue(engine.setHostIdentity(signingCertificateSha256(context)!!, "thumbprint"))
        assertFalse(engine.setHostIdentity("", "thumbprint"))
    }

    @Test
    fun licenceTokensAreRefused() {
        assertFalse(ArEngine.trustsDevelopmentLicences())
        assertEquals(ArEngine.LicenseStatus.InvalidSignature, engine.setLicenseToken("token"))
        assertEquals(ArEngine.LicenseStatus.Malformed, engine.setLicenseToken(""))
        val info = engine.licenseStatus()
        assertEquals(LicenseState.Unlicensed, info.state)
        assertEquals(0L, info.expiresAt)
        assertFalse(engine.isTabAllowed("makeup"))
        assertFalse(engine.isEffectAllowed("makeup", "lipstick"))
        // The deny reason codes follow the call order: 4 (InvalidSignature) for "token", then 1
        // (Malformed) for "".
        assertEquals(listOf(4, 1), events.filter { it.kind == EventKind.LicenseDenied }.map { it.denyReasonCode })
    }

    @Test
    fun paramsStartModulesAndShutdownStopsThem() {
        // The bytes are 0 through 31; exactly 32 are needed, since 20 bytes throws.
        val hash = ByteArray(32) { it.toByte() }
        engine.setAnonymousDeviceIdHash(hash)
        assertTrue(engine.setParam("skin", 0, 0.5f))
        // Because "hair" is refused, only "skin" counts as active and only one event is emitted.
        assertFalse(engine.setParam("hair", 0, 0.5f))
        assertEquals(1, engine.activeModuleCount())
        assertArrayEquals(arrayOf("skin"), engine.enumerateModules())
        // monotonicNanos is copied from the recorded event because its value can't be predicted;
        // every other field is checked exactly.
        assertEquals(Event(EventKind.ModuleStarted, "skin", hash, events[0].monotonicNanos, 0), events.single())
        engine.shutdown()
        assertEquals(0, engine.activeModuleCount())
        assertEquals(EventKind.ModuleStopped, events.last().kind)
    }

    @Test
    fun paramRangesComeFromTheEngine() {
        // This is a closed float range; an unknown key gives null.
        assertEquals(-1f..1f, engine.paramRange("face", "slimming"))
        assertNull(engine.paramRange("face", "smoothing"))
    }

    @Test
    fun deviceIdHashMustBe32Bytes() {
        assertThrows(IllegalArgumentException::class.java) { engine.setAnonymousDeviceIdHash(ByteArray(20)) }
    }

    @Test
    fun framesAreChecked() {
        val matrix = FloatArray(16)
        assertEquals(0, engine.processFrame(1, 1920, 1080, 90, true, matrix))
        // The second argument one above 1920 changes the result code from 0 to 3.
        assertEquals(3, engine.processFrame(1, 1921, 1080, 0, true, matrix))
    }
}
