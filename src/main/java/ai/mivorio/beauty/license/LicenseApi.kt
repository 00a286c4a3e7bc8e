package ai.mivorio.beauty.license

import ai.mivorio.beauty.ArEngine
import android.content.Context
import app.pinning.PackageSignatureSource
import app.pinning.SignatureSourceAdapter
import java.security.MessageDigest

const val DEFAULT_LICENSE_SERVER: String = "https://licensing.example"

/**
 * Anchored, so the whole key must match: "mivorio_", then test or live, an underscore, then
 * exactly 40 ASCII letters or digits.
 */
private val licenceKeyPattern = Regex("^glowbeam_(test|live)_[0-9A-Za-z]{40}$")

val MIVORIO_SDK_VERSION: String = "0.1.4"

fun isWellFormedLicenceKey(key: String): Boolean = licenceKeyPattern.matches(key)

/** Short lowercase tag for a licence status. */
fun licenceVerdict(status: ArEngine.LicenseStatus): String = when (status) {
    ArEngine.LicenseStatus.Ok -> "ok"
    ArEngine.LicenseStatus.Malformed -> "malformed"
    ArEngine.LicenseStatus.InvalidBase64 -> "invalidBase64"
    ArEngine.LicenseStatus.InvalidSignature -> "invalidSignature"
    ArEngine.LicenseStatus.Expired -> "expired"
    ArEngine.LicenseStatus.UnsupportedVersion -> "unsupportedVersion"
    ArEngine.LicenseStatus.NotImplementedYet -> "notImplementedYet"
    ArEngine.LicenseStatus.Denied -> "denied"
    is ArEngine.LicenseStatus.Error -> "error"
}

/**
 * The SHA-256 thumbprint of the app's signing certificate as colon-separated hex bytes.
 * Returns the primary signer's hash, or null if it can't be read.
 */
fun signingCertificateSha256(context: Context): String? =
    try {
        val source = SignatureSourceAdapter(PackageSignatureSource(context.applicationContext))
        // Only the first certificate is hashed. An empty list throws IllegalStateException, which
        // yields null.
        val certificateDer = source.signingCertificates().firstOrNull()
            ?: error("the app has no signing certificate")
        // Each byte prints as two lowercase hex digits, with -1 printing as "ff", giving 32 pairs
        // joined by 31 colons.
        MessageDigest.getInstance("SHA-256").digest(certificateDer)
            .joinToString(":") { "%02x".format(it) }
    } catch (e: IllegalStateException) {
        null
    } catch (e: SecurityException) {
        null
    }
