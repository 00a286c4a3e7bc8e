package ai.mivorio.beauty

/**
 * Licence metadata: the licence state, its expiry and the customer and licence identifiers.
 */
data class LicenseInfo(
    val state: LicenseState,
    val expiresAt: Long,
    val customerId: String,
    val licenceId: String,
)
