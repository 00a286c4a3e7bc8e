package app.pinning

import java.security.MessageDigest
import java.util.Base64

/**
 * Digest helpers for pinning.
 */
object Digests {
    /** Standard Base64, with padding, of the SHA-256 of [bytes]. */
    fun sha256Base64(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))
}
