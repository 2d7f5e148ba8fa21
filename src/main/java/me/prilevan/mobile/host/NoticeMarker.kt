/*
 * Reads and writes two boolean flags in a BoolStore and derives from them whether the notice beat
 * is still owed. owed turns true only after markRequested. Once markSeen has run, owed stays
 * false, whether or not markRequested runs later.
 */
package me.prilevan.mobile.host

/**
 * The bookkeeping behind the two notification beats, kept in a [BoolStore]:
 *
 * - [markRequested] records that the notification permission was asked for.
 * - [markSeen] records that the notice beat was shown.
 */
class NoticeMarker(private val store: BoolStore) {
    /** The user has been asked. */
    val requested: Boolean get() = store.get(REQUESTED)

    /** The notice beat is owed: asked, but the notice never seen. */
    fun owed(): Boolean = store.get(REQUESTED) && !store.get(NOTICE_SEEN)

    fun markRequested() {
        store.put(REQUESTED, true)
    }

    fun markSeen() {
        store.put(NOTICE_SEEN, true)
    }

    companion object {
        /**
         * Changing these key strings makes get read different entries from the ones earlier put
         * calls wrote.
         */
        const val REQUESTED = "notify_requested"
        const val NOTICE_SEEN = "notify_notice_seen"
    }
}
