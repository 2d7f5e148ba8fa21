/*
 * Holds the limits for incoming shares and the pure helpers that apply them. classify turns an
 * intent-like Extras into Ignore, TooLarge, Text or Files, checking each stream with uriReadable
 * against the set built by ownAuthorities. sizesOk checks a file batch against the item and byte
 * caps. RateLimiter and NoticeLimiter keep timestamps behind @Synchronized methods, so concurrent
 * callers see one history. Times are in milliseconds, except the countdown values, which are in
 * seconds.
 */
package me.prilevan.mobile.host

object ShareRules {
    const val MAX_ITEMS = 20
    const val MAX_TOTAL_BYTES = 512L * 1024 * 1024
    const val TEXT_MAX_BYTES = 64 * 1024
    const val URI_MAX = 4096
    const val RATE_SHORT_MAX = 3
    const val RATE_SHORT_MS = 60_000L
    const val RATE_LONG_MAX = 10
    const val RATE_LONG_MS = 10 * 60_000L
    const val WINDOW_MS = 1_000L
    const val DESCRIPTOR_BUDGET_MS = 2_000L
    const val WATCHDOG_SLACK_MS = 5_000L
    const val GRACE_MS = 2_000L
    const val TEXT_DEADLINE_SLACK_MS = 7_000L
    const val ARRIVAL_TEXT_MS = 5_000L
    const val ARRIVAL_FILES_MS = 10_000L
    const val HELD_TEXT_MS = 60_000L
    const val COMMITTED_TEXT_MS = 30_000L
    const val COMMITTED_FILES_MS = 150_000L
    const val COPY_ABORT_MS = ARRIVAL_FILES_MS
    const val NOTICE_SLACK_MS = 30_000L
    /**
     * Works out to 150000 - 30000 = 120000 ms.
     */
    const val COPY_BOUND_MS = COMMITTED_FILES_MS - NOTICE_SLACK_MS
    const val NOTICE_RATE_MS = 10_000L

    const val SHEET_MAX_ITEMS = 500
    const val INSTANT_WINDOW_MS = 2 * 60_000L

    const val INSTANT_SHARE = true
    const val COUNTDOWN_S = 5
    const val COUNTDOWN_TOUCH_S = 10

    fun seconds(touch: Boolean) = if (touch) COUNTDOWN_TOUCH_S else COUNTDOWN_S

    val ERROR_REASONS = setOf(
        "unreachable", "textoff", "clipoff",
        "toolarge", "unreadable", "nofit", "failed",
    )

    interface Extras {
        val action: String?
        fun text(): CharSequence?
        fun streams(): List<UriInfo>?
    }

    class UriInfo(val scheme: String?, val host: String?, val length: Int)

    sealed class Classified {
        object Ignore : Classified()
        object TooLarge : Classified()
        class Text(val text: String, val bytes: Int) : Classified()

        /**
         * valid holds indices into the original stream list, capped at SHEET_MAX_ITEMS, while
         * total keeps the full count; 25 readable streams give 25 indices but instantOk false,
         * because 25 > MAX_ITEMS.
         */
        class Files(
            val total: Int,
            val valid: List<Int>,
            val instantOk: Boolean,
        ) : Classified()
    }

    /**
     * A RuntimeException from any Extras accessor counts as an absent value, so a broken intent
     * ends as Ignore instead of a crash.
     */
    fun classify(x: Extras, own: Set<String>): Classified {
        val action = try {
            x.action
        } catch (_: RuntimeException) {
            null
        }
        if (action != android.content.Intent.ACTION_SEND &&
            action != android.content.Intent.ACTION_SEND_MULTIPLE
        ) {
            return Classified.Ignore
        }
        val streams = try {
            x.streams()
        } catch (_: RuntimeException) {
            null
        }
        // Streams take precedence over text: a non-empty stream list with no readable entry
        // returns Ignore without looking at text.
        if (!streams.isNullOrEmpty()) {
            val valid = streams.indices
                .filter { index -> uriReadable(streams[index], own) }
                .take(SHEET_MAX_ITEMS)
            if (valid.isEmpty()) return Classified.Ignore
            return Classified.Files(
                total = streams.size,
                valid = valid,
                // Instant share only when every stream is readable and the batch is small enough.
                instantOk = valid.size == streams.size && streams.size <= MAX_ITEMS,
            )
        }
        val text = try {
            x.text()?.toString()
        } catch (_: RuntimeException) {
            null
        }
        if (text.isNullOrEmpty()) return Classified.Ignore
        // Every char encodes to at least one UTF-8 byte, so a string longer than the limit is
        // rejected before it is encoded.
        if (text.length > TEXT_MAX_BYTES) return Classified.TooLarge
        val bytes = text.toByteArray(Charsets.UTF_8).size
        if (bytes > TEXT_MAX_BYTES) return Classified.TooLarge
        return Classified.Text(text, bytes)
    }

    fun uriReadable(info: UriInfo?, own: Set<String>): Boolean {
        if (info == null) return false
        if (info.scheme != "content") return false
        if (info.length > URI_MAX) return false
        // A missing host is accepted; a present host is rejected when it matches one of the
        // lowercased authorities from ownAuthorities.
        val host = info.host?.lowercase() ?: return true
        return host !in own
    }

    fun textInstantOk(bytes: Int): Boolean = bytes <= TEXT_MAX_BYTES

    fun sizesOk(sizes: List<Long?>): Boolean {
        if (sizes.isEmpty() || sizes.size > MAX_ITEMS) return false
        var total = 0L
        for (size in sizes) {
            if (size == null || size < 0) return false
            total += size
            // The total is checked after every add, so three 200 MiB files fail at the third, at
            // 600 MiB.
            if (total > MAX_TOTAL_BYTES) return false
        }
        return true
    }

    /**
     * Both windows count the same arrivals deque; allows never adds an arrival, so only count uses
     * up a slot.
     */
    class RateLimiter {
        private val arrivals = ArrayDeque<Long>()
        private var lastCountdown: Long? = null

        // Drops arrivals older than the long window.
        private fun prune(now: Long) {
            while (arrivals.isNotEmpty() && now - arrivals.first() >= RATE_LONG_MS) {
                arrivals.removeFirst()
            }
        }

        @Synchronized
        fun allows(now: Long): Boolean {
            prune(now)
            lastCountdown?.let {
                // For 120000 ms after countdownPosted every share is refused; a negative gap, from
                // a clock stepping back, does not block.
                if (now - it in 0 until INSTANT_WINDOW_MS) return false
            }
            // With arrivals at 0, 20000 and 40000 ms, a check at 50000 sees three in the short
            // window and refuses; at 61000 the first has aged out, so it allows.
            val short = arrivals.count { now - it < RATE_SHORT_MS }
            return short < RATE_SHORT_MAX && arrivals.size < RATE_LONG_MAX
        }

        @Synchronized
        fun count(now: Long) {
            prune(now)
            arrivals.addLast(now)
        }

        @Synchronized
        fun countdownPosted(now: Long) {
            lastCountdown = now
        }
    }

    // Allows at most one new notice per NOTICE_RATE_MS.
    class NoticeLimiter {
        private var last: Long? = null

        @Synchronized
        fun postsNew(now: Long): Boolean {
            val prior = last
            // A negative gap does not count as recent, so it posts and resets last.
            if (prior != null && now - prior in 0 until NOTICE_RATE_MS) return false
            last = now
            return true
        }
    }

    // Each raw entry may hold several ';'-separated authorities.
    fun ownAuthorities(raw: Collection<String?>): Set<String> =
        raw.filterNotNull()
            .flatMap { it.split(';') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
}
