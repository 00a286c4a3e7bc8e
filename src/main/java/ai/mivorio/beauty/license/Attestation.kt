package ai.mivorio.beauty.license

/**
 * The receipt produced for one activation attempt.
 *
 * @property kind The short tag naming the kind of attestation, `"none"` for the no-op receipt.
 * @property token The opaque attestation token; null for the no-op receipt.
 */
class Attestation(
    val kind: String,
    val token: String?,
) {
    /**
     * NONE is one shared instance, so every no-op receipt is the same object.
     */
    companion object {
        /** The no-op receipt (`kind:"none"`, no token). */
        val NONE: Attestation = Attestation("none", null)
    }
}
