package app.pinning

/**
 * Supplies the raw bytes of an app's signatures.
 */
interface SignatureProvider {
    fun getSignatureBytes(): List<ByteArray>
}
