package ai.mivorio.beauty.license

/**
 * Host-facing observer for license events.
 */
fun interface LicenseListener {
    /**
     * Declared as fun interface, so hosts can pass a Kotlin lambda.
     */
    fun onLicenseEvent(event: LicenseEvent)
}
