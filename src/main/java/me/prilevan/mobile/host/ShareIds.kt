package me.prilevan.mobile.host

/** Identifiers for share notifications, intents and share URIs. */
object ShareIds {
    const val CHANNEL_SHARE = "prilevan-share"
    const val CHANNEL_NOTICE = "prilevan-share-notice"
    const val GROUP = "prilevan-share"
    const val SCHEME = "prilevan-share"

    const val ACTION_CANCEL = "me.prilevan.mobile.action.CANCEL_SHARE"
    const val ACTION_DISMISS = "me.prilevan.mobile.action.DISMISS_SHARE"
    const val ACTION_TRANSFERS = "me.prilevan.mobile.action.SHOW_TRANSFERS"

    const val ID_COUNTDOWN = 2000
    const val ID_RESULT = 2001

    const val RC_CANCEL = 90001
    const val RC_TAP = 90002
    const val RC_DISMISS = 90003
    const val RC_RESULT_TAP = 90010

    /** A share id is 32 lowercase hex digits. */
    private val ID = Regex("^[0-9a-f]{32}$")

    fun cancelUri(id: String): String = "$SCHEME://cancel/$id"

    fun dismissUri(id: String): String = "$SCHEME://dismiss/$id"

    /**
     * Returns the text after the scheme and verb only when it is a valid id: a cancel URI ending
     * in 32 lowercase hex digits yields those digits, while uppercase digits or an extra path
     * segment yield null.
     */
    fun idOf(uri: String?, verb: String): String? {
        val prefix = "$SCHEME://$verb/"
        if (uri == null || !uri.startsWith(prefix)) return null
        return uri.substring(prefix.length).takeIf(::validId)
    }

    fun validId(id: String?): Boolean = id != null && ID.matches(id)
}
