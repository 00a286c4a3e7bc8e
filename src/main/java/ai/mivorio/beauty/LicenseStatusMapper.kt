package ai.mivorio.beauty

/**
 * Turns the native licence result code into an [ArEngine.LicenseStatus].
 */
object LicenseStatusMapper {
    /**
     * Codes follow LicenseStatus's declared order, 0 for Ok; any other code becomes Error.
     */
    fun fromCode(code: Int): ArEngine.LicenseStatus = when (code) {
        0 -> ArEngine.LicenseStatus.Ok
        1 -> ArEngine.LicenseStatus.Malformed
        2 -> ArEngine.LicenseStatus.UnsupportedVersion
        3 -> ArEngine.LicenseStatus.InvalidBase64
        4 -> ArEngine.LicenseStatus.InvalidSignature
        5 -> ArEngine.LicenseStatus.Expired
        6 -> ArEngine.LicenseStatus.Denied
        7 -> ArEngine.LicenseStatus.NotImplementedYet
        else -> ArEngine.LicenseStatus.Error(code, "unknown licence status code $code")
    }
}
