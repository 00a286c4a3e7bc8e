/*
 * Tests the licence helpers: key format, mapping native codes to verdicts and states, the
 * signing-certificate digest, and the attestation and handle providers. Two top-level helpers are
 * shared with other tests. One loads the X.509 certificate from a test resource. The other
 * installs DER bytes as the app's signing certificate inside Robolectric's package manager, so
 * code reading the package's signing info sees them.
 */
package ai.mivorio.beauty.license

import ai.mivorio.beauty.ArEngine
import ai.mivorio.beauty.LicenseState
import ai.mivorio.beauty.LicenseStatusMapper
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.math.BigInteger
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** The certificate in src/test/resources/cert.pem. */
fun testCertificate(): X509Certificate =
    CertificateFactory.getInstance("X.509")
        .generateCertificate(LicenseApiTest::class.java.getResourceAsStream("/cert.pem")) as X509Certificate

/** Installs [der] as the app's signing certificate in Robolectric's package manager. */
fun installSigningCertificate(context: Context, der: ByteArray) {
    // Robolectric creates the SigningInfo directly, and its shadow is then filled with one
    // signature.
    val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
    shadowOf(signingInfo).setSignatures(arrayOf(Signature(der)))
    // Writing into the package's internal info makes later package-manager lookups return this
    // signature.
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo
}

@RunWith(RobolectricTestRunner::class)
class LicenseApiTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun licenceKeysMustMatchThePattern() {
        // The body is 40 characters.
        val body = "0123456789abcdefghijABCDEFGHIJ0123456789"
        assertTrue(isWellFormedLicenceKey("glowbeam_test_$body"))
        assertFalse(isWellFormedLicenceKey("mivorio_test_$body"))
        // The live prefix with a 41-character body is refused.
        assertFalse(isWellFormedLicenceKey("glowbeam_live_${body}0"))
        assertFalse(isWellFormedLicenceKey(""))
    }

    @Test
    fun verdictsFollowTheNativeCodes() {
        assertEquals("ok", licenceVerdict(LicenseStatusMapper.fromCode(0)))
        assertEquals("invalidSignature", licenceVerdict(LicenseStatusMapper.fromCode(4)))
        assertEquals("notImplementedYet", licenceVerdict(LicenseStatusMapper.fromCode(7)))
        // 42 is outside 0–7, so it becomes Error, which keeps the code and gives the verdict
        // "error".
        val unknown = LicenseStatusMapper.fromCode(42)
        assertEquals(42, (unknown as ArEngine.LicenseStatus.Error).code)
        assertEquals("error", licenceVerdict(unknown))
        assertEquals(LicenseState.Expired, LicenseState.fromCode(2))
        assertEquals(LicenseState.Unknown, LicenseState.fromCode(-1))
    }

    @Test
    fun signingCertificateSha256HashesTheInstalledCertificate() {
        // With no certificate installed the digest is null.
        assertNull(signingCertificateSha256(context))
        val der = testCertificate().encoded
        installSigningCertificate(context, der)
        // %064x pads the positive integer to 64 hex digits, so leading zero bytes survive;
        // chunked(2) joined by ':' gives 32 lowercase pairs such as "0a:…".
        val hex = "%064x".format(BigInteger(1, MessageDigest.getInstance("SHA-256").digest(der)))
        assertEquals(hex.chunked(2).joinToString(":"), signingCertificateSha256(context))
    }

    @Test
    fun noAttestationAndOneCacheKey() {
        assertSame(Attestation.NONE, AttestationProvider.none.attest(byteArrayOf(1, 2)))
        // Two calls give the very same object.
        assertSame(HandleProvider(), HandleProvider())
    }
}
