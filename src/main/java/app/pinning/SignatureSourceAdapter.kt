package app.pinning

/**
 * Holds a [PackageSignatureSource] as the [SignatureProvider] of a [CertificateSource].
 */
class SignatureSourceAdapter(source: PackageSignatureSource) : CertificateSource {

    /**
     * Typed as the interface, so only SignatureProvider members are reachable here.
     */
    private val source: SignatureProvider = source

    override fun signingCertificates(): List<ByteArray> = source.getSignatureBytes()
}
