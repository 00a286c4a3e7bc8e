package ai.mivorio.beauty.license

import ai.mivorio.beauty.ArEngine

/**
 * Receives the host identity and license tokens.
 */
internal interface LicenseTarget {
    fun setHostIdentity(signingIdentity: String, deviceKeyThumbprint: String): Boolean
    /**
     * Returns a LicenseStatus, the same type LicenseEvent.Applied carries.
     */
    fun setLicenseToken(token: String): ArEngine.LicenseStatus
    fun clearLicense()
}
