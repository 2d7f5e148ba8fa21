/*
 * Maps notification actions to the routes their taps open and decides what a tap may do. It rules
 * whether a route may carry a tref, whether a clip copy is allowed, whether a result clears the
 * notification, and which toast a transfer result shows. Every member is a pure function of its
 * arguments, apart from the call to TransferIds.validTref.
 */
package me.prilevan.mobile.host

// Notification actions, the routes their taps open, and the rules for
// what a tap on them may do.
object NotifyRules {
    const val PENDING_FLAGS = 0x0C000000 // IMMUTABLE | UPDATE_CURRENT

    // Action → the `route` a tap on that notification opens.
    val ROUTES: Map<String, String> = mapOf(
        "me.prilevan.mobile.action.SHOW_OFFERS" to "offers",
        "me.prilevan.mobile.action.SHOW_CLIPBOARD" to "clipboard",
        "me.prilevan.mobile.action.SHOW_PAIRING" to "pairing",
        "me.prilevan.mobile.action.SHOW_TRANSFERS" to "transfers",
        "me.prilevan.mobile.action.SAVE" to "save",
    )

    // The only routes whose tap may carry a tref; any other route gets none.
    val TREF_ROUTES = setOf("offers", "save")

    // What a pressed-action toast may say.
    enum class TransferToast { NONE, GONE, REFUSED, UNCONFIRMED }

    // Only a copy clears the notification.
    fun cancelsNotification(result: String?) = result == "copied"

    // A clip copy needs coverage, a tref, and a kind of at least the preview threshold.
    fun copyActionAllowed(
        kind: Int,
        tref: String?,
        covered: Boolean,
        previewThreshold: Int,
    ) = covered && tref != null && kind >= previewThreshold

    /**
     * A tref survives only when the route is in TREF_ROUTES and TransferIds.validTref accepts it.
     * For example, routeTref("clipboard", t) is null even for a valid t, while routeTref("offers",
     * t) returns t unchanged.
     */
    fun routeTref(word: String, tref: String?): String? =
        if (word in TREF_ROUTES && TransferIds.validTref(tref)) tref else null

    /**
     * Chooses the toast for a transfer action's result; "done" needs no toast.
     */
    fun transferToast(result: String?) = when (result) {
        "done" -> TransferToast.NONE
        "refused" -> TransferToast.REFUSED
        // A missing result is UNCONFIRMED, kept apart from unrecognized strings, which all yield
        // GONE.
        null -> TransferToast.UNCONFIRMED
        else -> TransferToast.GONE // unknown/evicted/bad ⇒ never pretend
    }
}
