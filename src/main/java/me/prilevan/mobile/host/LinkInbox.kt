/*
 * A thread-safe single slot for one incoming link string, with all state guarded by lock.
 * Producers call put, or bump to only wake waiters; a consumer blocks in next until the change
 * counter moves, then calls take to collect the outcome. A held link expires 60 s after arrival on
 * the injected clock. A second link that arrives before the first is taken drops both, and the
 * next take reports Busy.
 */
package me.prilevan.mobile.host

import android.os.SystemClock

/** How long a held link waits to be taken. */
private const val INBOX_WINDOW_MS = 60_000L

/**
 * Holds one incoming link in memory until a consumer takes it or sixty
 * seconds pass. Nothing is persisted; the inbox lives as long as the process.
 */
class LinkInbox(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val lock = Object()
    private var link: String? = null
    private var arrivedAt = 0L
    private var delivered = 0
    private var signals = 0
    /** Set when a link arrives while another is held or the inbox is already
     *  busy; the held link is dropped and the next [take] reports [Taken.Busy]. */
    private var busy = false
    /** A held link ran out before it was taken. */
    private var lost = false

    /** Drops the held link once its window has passed, and signals waiters. */
    private fun dropOld() {
        link ?: return
        // With arrivedAt 1 000 and clock 61 000, 60 000 − 60 000 = 0, so the link counts as
        // expired exactly at the window's end.
        if (INBOX_WINDOW_MS - (clock() - arrivedAt) <= 0) {
            link = null
            signals++
            lost = true
            lock.notifyAll()
        }
    }

    fun bump() = synchronized(lock) {
        dropOld()
        signals++
        lock.notifyAll()
    }

    /**
     * Block until something changed, at most `waitMs`. A counter rather than a
     * boolean, so a signal raised while nobody is waiting is still seen.
     */
    fun next(waitMs: Long): Boolean { synchronized(lock) {
        val deadline = clock() + waitMs
        while (true) {
            dropOld()
            // delivered catches up to signals, so several changes that pile up between waits wake
            // one next call only once.
            if (delivered != signals) { delivered = signals; return true }
            val remaining = deadline - clock()
            if (remaining <= 0) return false
            lock.wait(remaining)
        }
    } }

    /** Holds `link` when the inbox is free. A link arriving while one is held,
     *  or while the inbox is busy, drops the held one and marks the inbox busy. */
    fun put(link: String) = synchronized(lock) {
        dropOld()
        // On a collision the incoming link is discarded as well; nothing is held until the next
        // take clears busy.
        if (this.link != null || busy) { this.link = null; busy = true; lost = false }
        else { lost = false; this.link = link; arrivedAt = clock() }
        signals++
        lock.notifyAll()
    }

    /**
     * Take what is waiting. [Taken.Link] carries the time left in its window,
     * measured against the same clock the deadline is checked against.
     */
    fun take(): Taken = synchronized(lock) {
        // Busy is checked before expiry, so a collision reports Busy even after the window has
        // passed.
        if (busy) { busy = false; lost = false; link = null; return Taken.Busy }
        dropOld()
        if (lost) { lost = false; return Taken.Expired }
        val held = link ?: return Taken.Empty
        link = null
        // Arriving at 1 000 and taken at 21 000 leaves 60 000 − 20 000 = 40 000 ms.
        val left = INBOX_WINDOW_MS - (clock() - arrivedAt)
        return if (left <= 0) Taken.Expired else Taken.Link(held, left)
    }

    sealed class Taken {
        class Link(val link: String, val remainingMs: Long) : Taken()
        /** A link was held and ran out before it was taken. Distinct from
         *  [Empty], which means no link was held. */
        object Expired : Taken()
        /** Links collided and the held one was dropped. */
        object Busy : Taken()
        object Empty : Taken()
    }

    companion object {
        /** The process-wide inbox. */
        val shared = LinkInbox()

        /** The default clock, as SupplierDispatch reaches it. */
        @JvmStatic
        fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
    }
}
