/*
 * Runs a held long poll for actions from ActionState. next either answers the invoke at once with
 * an encoded action or parks it and schedules an empty reply on the main looper. wake hands a
 * newly arrived action to the parked invoke, and expire answers it empty when the delay runs out.
 * All three read and write pending and timeout under lock, call state.polling to match whether an
 * invoke is parked, and resolve only after the lock is released.
 */
package me.prilevan.mobile.host

import android.os.Handler
import android.os.Looper
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

/**
 * The held poll: at most one parked invoke, resolved with the next action
 * taken from [ActionState], or with an empty object after [timeoutMs].
 */
internal class ActionPoll(
    private val state: ActionState,
    private val timeoutMs: Long = 25_000L,
) {
    private val lock = Any()
    /**
     * next, wake and expire each clear this under lock before resolving, so a parked invoke is
     * resolved by exactly one of them.
     */
    private var pending: Invoke? = null
    private var timeout: Runnable? = null
    /**
     * Bound to the main looper, so the expiry runnable runs on the main thread whatever thread
     * called next.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun next(invoke: Invoke) {
        // Never two parked invokes: a previously parked one is resolved
        // empty. Both resolves happen outside the lock.
        val (dup, result) = synchronized(lock) {
            val d = pending
            pending = null
            // A deadline that already fired is still harmless: expire checks identity and finds
            // pending no longer equal to its invoke.
            cancelTimeoutLocked()
            val taken = state.take()
            if (taken != null) {
                state.polling(false)
                d to encode(taken)
            } else {
                // Park until wake() or the timeout resolves it.
                pending = invoke
                state.polling(true)
                // Resolve empty if this invoke is still parked after timeoutMs.
                val deadline = Runnable { expire(invoke) }
                timeout = deadline
                handler.postDelayed(deadline, timeoutMs)
                d to null
            }
        }
        dup?.resolve(JSObject())
        result?.let { invoke.resolve(it) }
    }

    /** An action arrived: hand it to the parked poll, if any. */
    fun wake() {
        // Take and detach under the lock, resolve outside it.
        val resolved = synchronized(lock) {
            // Either early return leaves the parked invoke and its timeout in place, for example
            // when take finds nothing because every queued entry aged out.
            val p = pending ?: return
            val taken = state.take() ?: return
            pending = null
            cancelTimeoutLocked()
            state.polling(false)
            p to encode(taken)
        }
        resolved.first.resolve(resolved.second)
    }

    /** The timeout path: nothing arrived; resolve the still-parked invoke empty. */
    private fun expire(resolver: Invoke) {
        val won = synchronized(lock) {
            if (pending !== resolver) return // already resolved or replaced
            pending = null
            timeout = null
            state.polling(false)
            true
        }
        if (won) resolver.resolve(JSObject())
    }

    private fun cancelTimeoutLocked() {
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
    }

    /**
     * Example: Copy("r", 3, 120) becomes {"copy":{"ref":"r","id":3,"ageMs":120}}, and a Route with
     * a null tref becomes {"route":word} with no tref key.
     */
    private fun encode(taken: ActionState.Taken): JSObject = when (taken) {
        is ActionState.Taken.Copy -> JSObject().put(
            "copy",
            JSObject().put("ref", taken.ref).put("id", taken.id).put("ageMs", taken.ageMs),
        )
        is ActionState.Taken.Transfer -> JSObject().put(
            "transfer",
            JSObject().put("op", taken.op).put("tref", taken.tref).put("id", taken.id).put("ageMs", taken.ageMs),
        )
        is ActionState.Taken.Route -> JSObject().put("route", taken.word).also { route ->
            taken.tref?.let { route.put("tref", it) }
        }
    }


    companion object {
        /** The expiry timer, as InvokeTask reaches it. */
        @JvmStatic
        fun runExpiry(poll: ActionPoll, invoke: Invoke) = poll.expire(invoke)
    }
}
