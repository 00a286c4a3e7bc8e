package ai.mivorio.beauty.license

import ai.mivorio.beauty.ArEngine

/**
 * License events that aren't reducible to a single
 * [ArEngine.LicenseStatus] transition.
 */
sealed class LicenseEvent {
    /**
     * A license token has been applied; [status] reflects the resulting
     * state and [expiresAt] its expiry.
     */
    data class Applied(
        val status: ArEngine.LicenseStatus,
        val expiresAt: Long,
    ) : LicenseEvent()

    /**
     * The license was refused for [reason], with optional [detail].
     */
    data class Refused(val reason: String, val detail: String? = null) : LicenseEvent()

    /**
     * The license could not be refreshed; the next attempt is due in
     * [retryInSeconds]. [httpStatus] is optional.
     */
    data class Offline(val retryInSeconds: Long, val httpStatus: Int?) : LicenseEvent()

    /**
     * Requests are rate limited; [retryAfterSeconds] is the wait before the
     * next attempt.
     */
    data class RateLimited(val retryAfterSeconds: Long) : LicenseEvent()

    /**
     * The device's wall clock was detected going backwards.
     */
    object ClockRolledBack : LicenseEvent()
}
