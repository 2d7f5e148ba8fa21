package me.prilevan.mobile.host

import android.content.pm.PackageManager

/**
 * Form-factor decisions for the host: TV detection, the TV background color,
 * WebView focus and the TV User-Agent token.
 */
object FormFactor {
  /** Background color used on TV. */
  const val TV_BACKGROUND = 0xFF071B2E.toInt()

  /** Token appended to the User-Agent on TV. */
  const val TV_UA_TOKEN = "PrilevanTV"

  /** Android TV is detected by the `leanback` system feature. */
  fun isTv(hasSystemFeature: (String) -> Boolean): Boolean =
    hasSystemFeature(PackageManager.FEATURE_LEANBACK)

  /** The background color for the given form factor, or null to keep the
   * default window background. */
  fun backgroundFor(isTv: Boolean): Int? =
    if (isTv) TV_BACKGROUND else null

  /** The WebView claims focus only on TV and only when focus is not held elsewhere. */
  fun claimsWebViewFocus(isTv: Boolean, focusHeldElsewhere: Boolean): Boolean =
    isTv && !focusHeldElsewhere

  /** The User-Agent for the given form factor. On TV the token is appended
   * once at the end; otherwise the string is returned unchanged. */
  fun userAgentFor(current: String, isTv: Boolean): String =
    if (isTv && !current.contains(TV_UA_TOKEN)) "$current $TV_UA_TOKEN" else current

}
