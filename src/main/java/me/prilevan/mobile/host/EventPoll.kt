/*
 * Holds a bounded queue of event objects and at most one parked long-poll invoke. push appends an
 * event and, if a poll is parked, answers it at once with a batch. next either answers straight
 * from the queue or parks the invoke with a main-looper timeout that resolves it with an empty
 * batch. All state changes happen under lock, while invokes are resolved only after the lock is
 * released.
 */
package me.prilevan.mobile.host

import android.os.Handler
import android.os.Looper
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject

/**
 * Delivers events to the WebView as resolutions of long-poll commands.
 */
class EventPoll(
    private val timeoutMs: Long = 25_000,
    private val maxBatch: Int = 64,
) {
    private val lock = Any()
    private val queue = ArrayDeque<JSObject>()
    private var pending: Invoke? = null
    private var timeout: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    private fun empty(): JSObject = JSObject().apply { put("events", JSArray()) }

    /**
     * Takes at most maxBatch events from the front. With 100 events queued and maxBatch 64, 64 are
     * sent and 36 wait for the next poll.
     */
    private fun drainLocked(): JSObject {
        val arr = JSArray()
        var n = 0
        while (queue.isNotEmpty() && n < maxBatch) {
            arr.put(queue.removeFirst()); n++
        }
        return JSObject().apply { put("events", arr) }
    }

    private fun cancelTimeoutLocked() {
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
    }

    private fun expire(invoke: Invoke) {
        val expired = synchronized(lock) {
            // If a push or a newer next has already taken this invoke, the expiry does nothing.
            if (pending === invoke) { pending = null; timeout = null; true } else false
        }
        if (expired) invoke.resolve(empty())
    }

    fun push(event: JSObject) {
        val wake: Invoke?
        val batch: JSObject?
        synchronized(lock) {
            // Past 1024 queued events the oldest is dropped, so the newest are kept.
            if (queue.size >= 1024) queue.removeFirst()
            queue.addLast(event)
            wake = pending
            if (wake != null) {
                pending = null
                cancelTimeoutLocked()
                batch = drainLocked()
            } else {
                batch = null
            }
        }
        wake?.resolve(batch)
    }

    /**
     * The previous long-poll is answered with an empty batch and its timeout is cancelled.
     * The new one is answered at once if events are queued, else when they arrive or after
     * timeoutMs; a timeout only answers the invoke it was posted for.
     */
    fun next(invoke: Invoke) {
        val previous: Invoke?
        val batch: JSObject?
        synchronized(lock) {
            previous = pending
            pending = null
            cancelTimeoutLocked()
            if (queue.isNotEmpty()) {
                batch = drainLocked()
            } else {
                batch = null
                pending = invoke
                val expiry = Runnable { expire(invoke) }
                timeout = expiry
                handler.postDelayed(expiry, timeoutMs)
            }
        }
        previous?.resolve(empty())
        batch?.let { invoke.resolve(it) }
    }

    /**
     * Empties the queue and releases any parked poll with an empty batch.
     */
    fun reset() {
        val wake: Invoke?
        synchronized(lock) {
            queue.clear()
            wake = pending
            pending = null
            cancelTimeoutLocked()
        }
        wake?.resolve(empty())
    }

    companion object {
        /** The expiry timer, as InvokeTask reaches it. */
        @JvmStatic
        fun expireTimeout(poll: EventPoll, invoke: Invoke) = poll.expire(invoke)
    }
}
