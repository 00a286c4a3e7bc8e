package ai.mivorio.beauty.license

/**
 * A seam that turns a request hash into a platform attestation receipt.
 */
fun interface AttestationProvider {
    /**
     * Produce a receipt bound to [requestHash].
     *
     * @param requestHash The raw bytes of the request hash.
     * @return A non-null [Attestation].
     */
    fun attest(requestHash: ByteArray): Attestation

    /**
     * The returned receipt ignores requestHash, so it is not bound to any request.
     */
    companion object {
        /**
         * The no-op provider: always returns [Attestation.NONE].
         */
        val none: AttestationProvider = AttestationProvider { Attestation.NONE }
    }
}
