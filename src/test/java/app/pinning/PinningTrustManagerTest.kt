/*
 * Tests PinningTrustManager against a stub delegate that either accepts or throws a given
 * CertificateException. The pin is the standard Base64 SHA-256 of the test certificate's encoded
 * public key. The tests show that a match against one entry in the pin set is enough, that an
 * unmatched key is refused, and that the delegate's own refusal is what is thrown.
 */
package app.pinning

import ai.mivorio.beauty.license.testCertificate
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.X509TrustManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PinningTrustManagerTest {
    private val chain = arrayOf(testCertificate())
    private val pin = Base64.getEncoder()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(chain[0].publicKey.encoded))

    private fun delegate(failure: CertificateException? = null) = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            if (failure != null) throw failure
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    @Test
    fun aPinnedKeyPasses() {
        // The unrelated "other" entry does not stop the real pin from matching.
        PinningTrustManager(delegate(), setOf("other", pin)).checkServerTrusted(chain, "ECDHE_ECDSA")
    }

    @Test
    fun anUnpinnedKeyIsRefused() {
        assertThrows(CertificateException::class.java) {
            PinningTrustManager(delegate(), setOf("other")).checkServerTrusted(chain, "ECDHE_ECDSA")
        }
    }

    @Test
    fun theDelegatesRefusalComesFirst() {
        val untrusted = CertificateException("untrusted")
        val thrown = assertThrows(CertificateException::class.java) {
            PinningTrustManager(delegate(untrusted), setOf(pin)).checkServerTrusted(chain, "ECDHE_ECDSA")
        }
        // The delegate's exact exception is rethrown even though the pin matches, so the delegate
        // check runs first.
        assertEquals(untrusted, thrown)
    }
}
