package app.pinning

/**
 * Supplies the DER bytes of an app's signing certificates.
 */
interface CertificateSource {
    fun signingCertificates(): List<ByteArray>
}
