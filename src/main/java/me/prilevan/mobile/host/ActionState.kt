/*
 * Buffers actions for the polling channel. push and pushTransfer append stamped entries with fresh
 * ids and register a Waiter for each, route fills a single slot, and take, called by the poller,
 * drops stale entries and returns the oldest remaining one, or else the route. A caller can block
 * in Waiter.await until answer stores a result, and release forgets the waiter. Pushing is refused
 * unless pending or lastSeen marks the channel live. All mutable state is guarded by lock.
 */
package me.prilevan.mobile.host

import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The mailbox of actions waiting for the polling channel.
 *
 *  - A short FIFO of copy refs and transfer commands, each stamped from an
 *    injectable clock; entries older than [MAX_AGE_MS] are dropped at take time.
 *  - A single route slot for channel-origin actions; the newest overwrites.
 *  - The liveness stamp, refreshed on every poll. It starts at [NEVER_SEEN],
 *    so before the first poll only the pending flag makes the channel live.
 *
 * One [Waiter] per queued entry, answered by [answer] and removed by [release].
 */
class ActionState(private val clock: () -> Long) {
    /**
     * ref holds the copy ref for a copy and the tref for a transfer.
     */
    class Entry(
        val id: Long,
        val ref: String,
        val stamp: Long,
        val op: String? = null, // null for a copy, else the transfer op
    )

    /** What [take] hands to the poll. */
    sealed class Taken {
        /**
         * ageMs is now minus the entry's stamp at take time, never above MAX_AGE_MS, since older
         * entries are dropped first.
         */
        data class Copy(val ref: String, val id: Long, val ageMs: Long) : Taken()

        data class Route(val word: String, val tref: String? = null) : Taken()

        data class Transfer(val op: String, val tref: String, val id: Long, val ageMs: Long) : Taken()
    }

    class Waiter(val id: Long, internal val transfer: Boolean = false) {
        private val done = CountDownLatch(1)

        @Volatile
        private var value: String? = null

        /**
         * Returns null if timeoutMs passes with no answer; the latch opens once, so later waits
         * return at once.
         */
        fun await(timeoutMs: Long): String? {
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
            return value
        }

        internal fun set(result: String) {
            value = result
            done.countDown()
        }
    }

    private val lock = Any()
    private val queue = ArrayDeque<Entry>()
    private val waiters = HashMap<Long, Waiter>()
    /**
     * Copies and transfers draw ids from this one counter, so ids are unique across both kinds of
     * waiter.
     */
    private var nextId = 1L
    private var routeSlot: Taken.Route? = null

    @Volatile
    private var lastSeen = NEVER_SEEN
    private var pending = false

    /**
     * Queue a ref for delivery. Returns null when nothing is polling or
     * the queue is full.
     */
    fun push(ref: String): Waiter? = synchronized(lock) {
        // Only a live channel consumes the queue.
        if (!pending && clock() - lastSeen > LIVE_MS) return null
        // With MAX_QUEUED at 4, a fifth undelivered push returns null and registers no waiter.
        if (queue.size >= MAX_QUEUED) return null
        val id = nextId++
        val waiter = Waiter(id)
        queue.addLast(Entry(id, ref, clock()))
        waiters[id] = waiter
        waiter
    }

    /** Forget a queued entry's waiter. */
    fun release(id: Long) {
        synchronized(lock) {
            waiters.remove(id)
        }
    }

    fun answer(id: Long, result: String) {
        // Unknown or released ids are ignored; the waiter is found under lock but set outside it.
        val waiter = synchronized(lock) { waiters[id] } ?: return
        val accepted = if (waiter.transfer) TRANSFER_RESULTS else RESULTS
        // Example: a copy waiter answered "done" gets "gone", because "done" is only in
        // TRANSFER_RESULTS.
        waiter.set(if (result in accepted) result else "gone")
    }

    /** Queue a transfer command for delivery. */
    fun pushTransfer(op: String, tref: String): Waiter? = synchronized(lock) {
        if (op !in TRANSFER_OPS) return null
        if (!pending && clock() - lastSeen > LIVE_MS) return null
        if (queue.size >= MAX_QUEUED) return null
        val id = nextId++
        val waiter = Waiter(id, transfer = true)
        queue.addLast(Entry(id, tref, clock(), op))
        waiters[id] = waiter
        waiter
    }

    /** A channel-origin routed action, overwriting the slot. */
    fun route(word: String, tref: String? = null) {
        if (word !in ROUTES) return
        // A tref is kept only for offers and save and only when valid, so route("clipboard", t)
        // stores Route("clipboard", null).
        val named = if (word in NAMING && TransferIds.validTref(tref)) tref else null
        if (word == "save" && named == null) return // save needs a valid tref
        synchronized(lock) { routeSlot = Taken.Route(word, named) }
    }

    /** Take the next action worth delivering, dropping queued entries that aged out. */
    fun take(): Taken? = synchronized(lock) {
        val now = clock()
        // Every take counts as a sighting of the poller, even one that returns nothing.
        lastSeen = now
        // Example: now 25000, stamps 14000 and 16000; the first is 11000 old and dropped, the
        // second is delivered with ageMs 9000.
        while (queue.isNotEmpty() && now - queue.first().stamp > MAX_AGE_MS) {
            queue.removeFirst()
        }
        queue.removeFirstOrNull()?.let {
            val age = now - it.stamp
            return if (it.op != null) {
                Taken.Transfer(it.op, it.ref, it.id, age)
            } else {
                Taken.Copy(it.ref, it.id, age)
            }
        }
        // The route is delivered only once the queue is empty, and is cleared as it is handed out.
        routeSlot?.also { routeSlot = null }
    }

    /** Whether a poll is pending or one was seen within [LIVE_MS]. */
    fun live(): Boolean = synchronized(lock) {
        // Example: lastSeen 0 counts as live at clock 30000 and not at 30001.
        pending || clock() - lastSeen <= LIVE_MS
    }

    /** A poll opened or closed; also refreshes the liveness stamp. */
    fun polling(active: Boolean) {
        synchronized(lock) {
            pending = active
            lastSeen = clock()
        }
    }

    companion object {
        const val MAX_QUEUED = 4
        const val MAX_AGE_MS = 10_000L

        /** How long after the last poll the channel still counts as live. */
        const val LIVE_MS = 30_000L

        /**
         * Initial liveness stamp: far enough in the past to never count as
         * live, and far enough from [Long.MIN_VALUE] that subtracting it
         * from a clock reading cannot overflow.
         */
        const val NEVER_SEEN = Long.MIN_VALUE / 2

        val ROUTES = setOf("offers", "clipboard", "pairing", "transfers", "save")

        /**
         * Only these routes carry a tref; save also requires one.
         */
        private val NAMING = setOf("offers", "save")

        val RESULTS = setOf("copied", "gone")

        val TRANSFER_OPS = setOf("accept", "pause", "resume", "cancel")

        val TRANSFER_RESULTS = setOf("done", "gone", "refused")
    }
}
