/*
 * Feeds share events to a Tauri frontend that polls in a loop. Each next either takes a queued
 * event at once or parks until offer supplies one or the main-looper timer fires. All fields are
 * guarded by lock, while every resolve runs after the lock is released.
 */
package me.prilevan.mobile.host

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

/**
 * Long-poll holder: at most one parked Invoke at a time. Events are handed to the parked Invoke,
 * or queued while none is waiting; a parked Invoke resolves empty when it times out or is replaced.
 */
class SharePoll(
    private val timeoutMs: Long = 25_000,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val handler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val queue = ArrayDeque<JSObject>()
    private var pending: Invoke? = null
    private var timeout: Runnable? = null

    // Far in the past, so nothing counts as attached before the first poll.
    private var lastSeen: Long = Long.MIN_VALUE / 2

    fun attached(): Boolean = synchronized(lock) {
        // A poll served at 10000 ms keeps attached true until 12999 ms, bridging the gap before
        // the next poll arrives.
        pending != null || clock() - lastSeen < ATTACH_GRACE_MS
    }

    fun next(invoke: Invoke) {
        val stale: Invoke?
        val ready: JSObject?
        synchronized(lock) {
            lastSeen = clock()
            // The previously parked invoke is answered empty, so only the newest poll waits.
            stale = pending
            pending = null
            cancelTimeoutLocked()
            ready = if (queue.isEmpty()) null else queue.removeFirst()
            if (ready != null) return@synchronized
            pending = invoke
            val expiry = Runnable { expire(invoke) }
            timeout = expiry
            handler.postDelayed(expiry, timeoutMs)
        }
        stale?.resolve(JSObject())
        ready?.let(invoke::resolve)
    }

    fun offer(event: JSObject) {
        val target: Invoke?
        synchronized(lock) {
            // The oldest events are dropped even when a poller is waiting, so the queue never
            // holds more than QUEUE_MAX.
            while (queue.size >= QUEUE_MAX) queue.removeFirst()
            target = pending
            if (target == null) {
                queue.addLast(event)
                return
            }
            pending = null
            cancelTimeoutLocked()
            lastSeen = clock()
        }
        target!!.resolve(event)
    }

    // Caller holds the lock.
    private fun cancelTimeoutLocked() {
        timeout?.let(handler::removeCallbacks)
        timeout = null
    }

    private fun expire(invoke: Invoke) {
        synchronized(lock) {
            // The identity check ignores a timer whose invoke was already served or replaced.
            if (pending !== invoke) return
            pending = null
            timeout = null
            lastSeen = clock()
        }
        invoke.resolve(JSObject())
    }

    companion object {
        /** The expiry timer, as InvokeTask reaches it. */
        @JvmStatic
        fun expireLater(poll: SharePoll, invoke: Invoke) = poll.expire(invoke)

        /** The default clock, as SupplierDispatch reaches it. */
        @JvmStatic
        fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
        const val ATTACH_GRACE_MS = 3000L
        const val QUEUE_MAX = 32
    }
}
