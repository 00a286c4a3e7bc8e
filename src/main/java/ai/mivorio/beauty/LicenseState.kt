package ai.mivorio.beauty

/**
 * State of the bound licence, with the code native code reports for it.
 */
enum class LicenseState(val code: Int) {
    Unknown(-1),
    Unlicensed(0),
    Valid(1),
    Expired(2);

    companion object {
        /** The state with [code], or [Unknown] for a code not listed. */
        fun fromCode(code: Int): LicenseState = values().firstOrNull { it.code == code } ?: Unknown
    }
}
