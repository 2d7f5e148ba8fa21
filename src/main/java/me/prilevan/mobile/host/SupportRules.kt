/*
 * Builds the fixed subject and a plain-text body for a problem report, passing each input through
 * a whitelist or a pattern so only expected values appear.
 */
package me.prilevan.mobile.host

object SupportRules {
    const val ADDRESS = "support@vendor.example"

    const val SUBJECT = "prilevan Android: problem report"

    private val KINDS = setOf("phone", "tv")
    /**
     * Accepts two to four dot-separated numeric parts of up to four digits each, optionally
     * followed by a - or + suffix of up to 20 characters, such as 2.10.3-beta.
     */
    private val VERSION = Regex("""^[0-9]{1,4}(\.[0-9]{1,4}){1,3}([-+][0-9A-Za-z.-]{1,20})?$""")

    fun kind(raw: String): String = if (KINDS.contains(raw)) raw else "phone"

    fun version(raw: String): String = if (VERSION.matches(raw)) raw else "unknown"

    fun body(version: String, kind: String, deviceModel: String?, apiLevel: Int): String {
        // The model is cut to 12 characters; a null or empty model is left out of the platform
        // line.
        val model = deviceModel?.takeIf { it.isNotEmpty() }?.take(12)
        val platform = model?.let { "Android $it (API $apiLevel)" } ?: "Android (API $apiLevel)"
        // The template asks the user not to include secrets or shared content.
        return listOf(
            "App version: ${this.version(version)}",
            "Platform: $platform",
            "Device kind: ${this.kind(kind)}",
            "",
            "What happened (steps, what you expected, what you saw):",
            "",
            "",
            "Please do not add pairing links or QR codes, keys, relay access keys," +
                " clipboard contents or file contents.",
        ).joinToString("\n")
    }
}
