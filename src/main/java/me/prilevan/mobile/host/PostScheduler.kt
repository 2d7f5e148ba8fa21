/*
 * Rate-limits posts per key. Callers offer keys with a class, poll for the best item that is
 * ready, and must call posted after each real post so the spacing clocks move forward. Pending
 * items merge per key and are capped at MAX_PENDING. lastPost outlives drop and clear so spacing
 * persists, and only forget resets it. nextDueAt says when a poll can next succeed.
 */
package me.prilevan.mobile.host

class PostScheduler {

    companion object {
        const val GAP_MS = 300L
        const val HEARTBEAT_MS = 45000L
        const val HEARTBEAT_URGENT_MS = 60000L
        const val MAX_PENDING = 10

        // Sentinel for "never posted".
        private const val NEVER = -2305843009213693952L
        const val PER_KEY_MS = 1000L
        const val PER_KEY_SLEEP_MS = 5000L
    }

    private val pending = LinkedHashMap<String, Item>()
    private val lastPost = HashMap<String, Long>()
    private var lastAny = NEVER

    val size: Int
        get() = pending.size

    // Lower goes first: first posts, then overdue heartbeats, then state, then the rest.
    private fun order(item: Item, now: Long): Int {
        // A heartbeat key never posted is always urgent. One last posted at 0 becomes urgent at
        // now 60001.
        val urgent = item.heartbeat && now - (lastPost[item.key] ?: NEVER) > HEARTBEAT_URGENT_MS
        return when {
            item.cls == Cls.FIRST -> 0
            urgent -> 1
            item.cls == Cls.STATE -> 2
            else -> 4
        }
    }

    // Earliest time the item may post: the global gap after any post, and the
    // per-key spacing after this key's last post (none for terminal items).
    private fun readyAt(item: Item, awake: Boolean): Long {
        // Before the first post the global gap imposes no wait.
        val gapReady = if (lastAny == NEVER) NEVER else lastAny + GAP_MS
        // A key never posted waits only for the global gap.
        val last = lastPost[item.key] ?: return gapReady
        val keyReady = when {
            // The heartbeat check comes first, so an item that is both heartbeat and terminal
            // still waits HEARTBEAT_MS.
            item.heartbeat -> last + HEARTBEAT_MS
            item.terminal -> NEVER
            else -> last + if (item.cls == Cls.PROGRESS && !awake) PER_KEY_SLEEP_MS else PER_KEY_MS
        }
        // Example: a sleeping PROGRESS key last posted at 10000, with the last post of any key
        // also at 10000, is ready at max(10300, 15000) = 15000; awake, it is ready at 11000.
        return maxOf(gapReady, keyReady)
    }

    fun clear() {
        pending.clear()
    }

    fun drop(key: String) {
        pending.remove(key)
    }

    fun forget(key: String) {
        pending.remove(key)
        lastPost.remove(key)
    }

    fun has(key: String): Boolean = pending.containsKey(key)

    fun lastPostOf(key: String): Long? = lastPost[key]

    fun nextDueAt(awake: Boolean): Long? = pending.values.minOfOrNull { readyAt(it, awake) }

    // Queues a post for the key, merging into an already pending one; false when full.
    fun offer(key: String, cls: Cls, terminal: Boolean = false, heartbeat: Boolean = false): Boolean {
        val item = pending[key]
        if (item == null) {
            // The cap applies only to new keys; merging into a pending key always succeeds.
            if (pending.size >= MAX_PENDING) return false
            pending[key] = Item(key, cls, terminal, heartbeat)
            return true
        }
        // On merge the class keeps the lower rank. A terminal flag sticks once set, and heartbeat
        // stays only if every offer was a heartbeat.
        if (cls.rank < item.cls.rank) item.cls = cls
        item.terminal = item.terminal || terminal
        item.heartbeat = item.heartbeat && heartbeat
        return true
    }

    // Takes the best ready item, preferring lower order, then the key posted longest ago.
    fun poll(now: Long, awake: Boolean): Item? {
        // Ties in order go to the smallest last post time, so keys never posted come first.
        val item = pending.values
            .filter { readyAt(it, awake) <= now }
            .minWithOrNull(compareBy<Item>({ order(it, now) }, { lastPost[it.key] ?: NEVER }))
            ?: return null
        // Polling removes the item; its post time counts only once posted is called.
        pending.remove(item.key)
        return item
    }

    fun posted(key: String, now: Long) {
        lastPost[key] = now
        lastAny = now
    }

    enum class Cls(val rank: Int) { FIRST(0), STATE(1), PROGRESS(2) }

    class Item(val key: String, var cls: Cls, var terminal: Boolean, var heartbeat: Boolean)
}
