/*
 * Decides when an export token stops working. Share tokens are short-lived and allow few opens.
 * View tokens last longer and allow many opens. An unopened token of either kind lapses an hour
 * after registration. expired and exhausted are pure functions of the values passed in.
 */
package me.prilevan.mobile.host

/**
 * The lifetime rules for export tokens: how long a token lives and how many
 * opens it allows. [ExportProvider] enforces them.
 */
object ExportTokenRules {
  enum class Use { SHARE, VIEW }

  /** Opens allowed for a share token. */
  const val SHARE_MAX_OPENS = 32

  /** How long a share token lives after its first open. */
  const val SHARE_LIFETIME_MS = 15L * 60 * 1000

  /** How long a token that is never opened lives after registration. */
  const val UNOPENED_LIFETIME_MS = 60L * 60 * 1000

  /** How long a view token lives after its first open. */
  const val VIEW_LIFETIME_MS = 6L * 60 * 60 * 1000

  /** Opens allowed for a view token. */
  const val VIEW_MAX_OPENS = 1024

  fun lifetimeAfterFirstOpenMs(use: Use): Long = when (use) {
    Use.SHARE -> SHARE_LIFETIME_MS
    Use.VIEW -> VIEW_LIFETIME_MS
  }

  fun maxOpens(use: Use): Int = when (use) {
    Use.SHARE -> SHARE_MAX_OPENS
    Use.VIEW -> VIEW_MAX_OPENS
  }

  /** A token never opened expires [UNOPENED_LIFETIME_MS] after registration.
   * An opened token expires its use's lifetime after the first open; a share
   * token also expires [UNOPENED_LIFETIME_MS] after registration. */
  fun expired(use: Use, registered: Long, firstOpen: Long, now: Long): Boolean = when {
    // An unopened token has only the registration limit.
    firstOpen == 0L -> now > registered + UNOPENED_LIFETIME_MS
    now > firstOpen + lifetimeAfterFirstOpenMs(use) -> true
    // Example: a share token registered at 0 and first opened at 50 minutes expires at 60 minutes,
    // not 65.
    use == Use.SHARE -> now > registered + UNOPENED_LIFETIME_MS
    else -> false
  }

  /**
   * The open that reaches the cap is allowed; the next check refuses.
   */
  fun exhausted(use: Use, opens: Int): Boolean = opens >= maxOpens(use)

}
