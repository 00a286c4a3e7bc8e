package app.pinning

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * An [X509TrustManager] wrapper that enforces certificate pinning.
 *
 * It first delegates to the wrapped trust manager to perform standard
 * validation. If the standard validation passes, it extracts the public keys
 * from the certificate chain and checks if ANY of them match the set of
 * pinned keys.
 *
 * If no pinned key matches, a [CertificateException] is thrown, blocking the connection.
 */
class PinningTrustManager(
    private val delegate: X509TrustManager,
    private val pins: Set<String>
) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        // Client chains get delegate validation only, with no pin check.
        delegate.checkClientTrusted(chain, authType)
    }

    /**
     * Standard validation runs first, so its exceptions win. Then one Base64 SHA-256 digest of any
     * public key in the chain, leaf or CA, must appear in pins.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        // 1. Run standard validation
        delegate.checkServerTrusted(chain, authType)

        // 2. Extract the encoded public keys from the chain
        val serverPinCandidates = chain.map { it.publicKey.encoded }

        // 3. Check if any candidate matches our defined pins
        val isPinned = serverPinCandidates.any { keyBytes ->
            val digest = Digests.sha256Base64(keyBytes)
            pins.contains(digest)
        }

        // 4. Fail closed if no match found
        if (!isPinned) {
            // An empty pins set rejects every server that passes validation.
            throw CertificateException("server certificate does not match a pinned key")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
