/*
 * Runs one incoming share at a time through its states: arrival, a choice between instant delivery
 * and the regular sheet, a posted countdown, a commit, and a final result. Every public call takes
 * the lock, checks that the id is the live share in an expected state, moves the state on and
 * queues ShareActions. drain then passes those actions to the sink in queue order, outside the
 * lock. Scheduler timers call back into the same guarded methods by id, so a timer for an ended
 * share does nothing. terminal is the single exit, recording the final state for later lookups by
 * id.
 */
package me.prilevan.mobile.host

import java.util.Arrays
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Tracks the single live incoming share through its states. All state is guarded by
 * [lock]; side effects are queued as [ShareAction]s and run by [drain] once the lock
 * has been released.
 */
class ShareInbox(
    private val clock: ShareClock,
    private val scheduler: ShareScheduler,
    private val power: PowerSource,
    private val keyguard: KeyguardSource,
    private val probe: NotificationProbe,
    private val sink: ShareSink,
    // Read on every arrival rather than cached.
    private val pollAttached: () -> Boolean,
    private val newId: () -> String,
    private val rate: ShareRules.RateLimiter = ShareRules.RateLimiter(),
    /** When off, every share goes to the regular sheet. */
    private val instantShare: Boolean = true,
) {
    /**
     * The one slot for text handed to the regular sheet. text becomes null once handed out, while
     * timer keeps the slot claimed until it fires.
     */
    class Held(val id: String, var text: CharArray?, var timer: ShareTimer?)
    /**
     * Result posted when a share ends. reason is only set for errors, such as a verdict error word
     * or a copy failure reason.
     */
    class ResultSpec(val kind: ResultKind, val reason: String?)

    /** Mutable state of one incoming share. */
    class Share(
        val id: String,
        val kind: ShareKind,
        val count: Int,
        val touch: Boolean,
        val first: Boolean,
        /** Rate-limit verdict taken at arrival. */
        val rateOk: Boolean,
        val notifOk: Boolean,
        val hook: ShareHook?,
        val arrivedAt: Long,
    ) {
        /**
         * Starts at ARRIVED. Every change goes through bump, so epoch counts state changes.
         */
        var state: ShareState = ShareState.ARRIVED
        /**
         * This is the caller's own array, stored without a copy. Wiping it on take or on end also
         * clears what the caller passed in.
         */
        var text: CharArray? = null
        /**
         * Filled by workerReady. copyStart passes it to the copy. terminal closes these files only
         * when no copy ticket owns them.
         */
        var files: List<OpenedFile> = emptyList()
        /**
         * A take callback parked while the share is still ARRIVED or OPENING. completeWaiterLocked
         * answers it when the share turns READY, and terminal answers it with Lost.
         */
        var waiter: ((TakeResult) -> Unit)? = null
        var copy: CopyTicket? = null
        /**
         * Set by copyReady. commitLocked treats a files share as sendable only once this is true.
         */
        var copyReady = false
        /**
         * Keyed by name: "window", "arrival", "desc", "countdown" and "committed". Storing a timer
         * under an existing name does not cancel the old one, so callers remove and cancel first
         * where that matters.
         */
        val timers = HashMap<String, ShareTimer>()
        /**
         * The end of the countdown in clock time. It is null until anchorLocked runs, and
         * commitLocked answers Early while it is null.
         */
        var deadline: Long? = null
        var seconds = 0
        /**
         * Captured in a NoticeTicket. anchorLocked rejects a ticket whose epoch no longer matches.
         */
        var epoch = 0
        /**
         * Set when a commit first finds the copy not ready. From then on commitLocked allows the
         * 120 s extra window.
         */
        var wasPreparing = false
        var device: String? = null
        /**
         * Set only while READY. onDestroy then leaves a READY share alive instead of withdrawing
         * it.
         */
        var activityDone = false
    }

    /**
     * Guards every mutable field below. The sink is never called while this is held.
     */
    private val lock = Any()
    /** Actions are queued under the lock and executed only after it is released. */
    private val queue = ConcurrentLinkedQueue<ShareAction>()
    /**
     * True while some thread is running queued actions, so only one thread calls the sink at a
     * time.
     */
    private val draining = AtomicBoolean(false)
    /**
     * At most one live share. It is null again as soon as terminal runs.
     */
    private var current: Share? = null
    private var held: Held? = null
    /**
     * Sheet workers now running, counted by workerStarted and workerFinished. Any positive count
     * sends new file shares to the sheet.
     */
    private var workers = 0
    /**
     * Copies keyed by share id. An orphaned copy stays here until copyEnd, and orphaned copies
     * count against new file arrivals.
     */
    private val copyThreads = HashMap<String, CopyTicket>()
    /**
     * Keyed "bound-<id>" and "abort-<id>". Both keys lead to orphan, and copyEnd cancels both.
     */
    private val copyTimers = HashMap<String, ShareTimer>()

    /** Final states of recently ended shares, oldest dropped first. */
    private val known = LinkedHashMap<String, ShareState>()

    companion object {
        /** The committed and countdown watchdogs, as InboxSupplier reaches them. */
        @JvmStatic
        fun committedTask(inbox: ShareInbox, s: Share): Any = inbox.committedWatchdog(s.id)

        @JvmStatic
        fun countdownTask(inbox: ShareInbox, t: NoticeTicket): Any = inbox.countdownWatchdog(t.id)

        /** Retry delay returned for a commit that arrives before a countdown is running. */
        const val EARLY_UNANCHORED_MS = 500L

        // When a 17th final state is recorded, the oldest entry is evicted. Lookups for evicted
        // ids then behave as if the id had never been seen.
        private const val KNOWN_MAX = 16
    }

    // ---- arrival ---------------------------------------------------------------------

    fun arrive(kind: ShareKind, count: Int, allowInstant: Boolean, text: CharArray?, touch: Boolean, first: Boolean, hook: ShareHook?): Arrival {
        val arrival: Arrival
        synchronized(lock) {
            val now = clock.now()
            // The limit is checked before this arrival is counted, so an arrival never counts
            // against its own verdict. Refused arrivals still proceed, carrying ok=false in
            // ShareArrived.
            val ok = rate.allows(now)
            rate.count(now)
            arrival = arriveLocked(kind, count, allowInstant, text, touch, first, hook, ok, now)
        }
        // Runs whatever arriveLocked queued, such as the ShareArrived signal or the sheet text
        // signal, after the lock is released.
        drain()
        return arrival
    }

    private fun arriveLocked(kind: ShareKind, count: Int, allowInstant: Boolean, text: CharArray?, touch: Boolean, first: Boolean, hook: ShareHook?, ok: Boolean, now: Long): Arrival {
        // File shares that may not go instant skip the busy check below and go straight to the
        // sheet.
        if (kind == ShareKind.FILES && !allowInstant) return Arrival.Sheet(newId())
        // Busy while a share is live, a non-orphaned copy is running or sheet text is held.
        if (current != null || copyThreads.values.any { !it.orphaned } || held != null) {
            // Rejected text is zeroed right away, because nothing keeps a reference to it.
            text?.let { Arrays.fill(it, 0, it.size, '\u0000') }
            return Arrival.Busy
        }
        // Files go to the sheet while a sheet worker runs or too many orphaned copies remain.
        if (kind == ShareKind.FILES) {
            val orphaned = copyThreads.values.count { it.orphaned }
            // Example: with workers=0 and two orphaned copies, 0+2 ≥ 2 sends the share to the
            // sheet. Any running worker sends it there on its own.
            if (workers > 0 || orphaned + workers >= 2) {
                return Arrival.Sheet(newId())
            }
        }
        // pollAttached is read here, on each arrival. Text headed for the sheet is parked in the
        // held slot, which the busy check above proved empty.
        if (!instantShare || !pollAttached() || (kind == ShareKind.TEXT && !allowInstant)) {
            val id = newId()
            if (kind == ShareKind.TEXT && text != null) holdLocked(id, text)
            return Arrival.Sheet(id)
        }
        val id = newId()
        val shareKind = kind
        // Records the rate verdict and whether notifications are usable at this moment. Later
        // calls do not re-check either one.
        val s = Share(id, shareKind, count, touch, first, ok, probe.usable(), hook, now)
        s.text = text
        current = s
        // The verdict window: if verdict has not arrived within 1 s, windowTimer hands the share
        // to the sheet.
        s.timers["window"] = scheduler.schedule(ShareRules.WINDOW_MS) { windowTimer(id) }
        // A text share must reach a posted countdown within 5 s of arrival, and a file share
        // within 10 s; otherwise arrivalWatchdog expires it. anchorLocked cancels this timer.
        val watchdog = if (shareKind == ShareKind.TEXT) ShareRules.ARRIVAL_TEXT_MS else ShareRules.ARRIVAL_FILES_MS
        s.timers["arrival"] = scheduler.schedule(watchdog) { arrivalWatchdog(id) }
        queue.add(ShareAction.SignalShare(ShareArrived(id, shareKind, count, ok, s.notifOk, first, touch)))
        return Arrival.Live(id)
    }

    /**
     * Returns false only when the id is not live or is past ARRIVED. Every other word, including
     * an unlisted "error:" reason, is handled and returns true.
     */
    fun verdict(id: String, word: String, device: String? = null): Boolean {
        synchronized(lock) {
            val s = current ?: return false
            if (s.id != id || s.state != ShareState.ARRIVED) return false
            // Stopping the 1 s window first means windowTimer cannot hand off a share that has
            // already had its verdict.
            s.timers.remove("window")?.cancel()
            if (word == "instant") {
                if (s.kind == ShareKind.TEXT) {
                    // Text needs no worker, so the share becomes READY at once. A take already
                    // parked is answered straight away.
                    s.state = ShareState.READY
                    queue.add(ShareAction.Hook(s.hook, ActivityOutcome.INSTANT_TEXT))
                    bump(s)
                    completeWaiterLocked(s)
                } else {
                    // The worker must describe the files in time, else the share is handed off.
                    s.state = ShareState.OPENING
                    // workerReady cancels this "desc" timer. If it fires first, workerFailed hands
                    // the share off.
                    s.timers["desc"] = scheduler.schedule(ShareRules.DESCRIPTOR_BUDGET_MS) { workerFailed(id) }
                    queue.add(ShareAction.Hook(s.hook, ActivityOutcome.INSTANT_FILES))
                    bump(s)
                }
            } else if (word == "sheet") {
                handOff(s)
            } else if (word.startsWith("error:") && word.substring(6) in ShareRules.ERROR_REASONS) {
                s.device = device
                val reason = word.substring(6)
                // cleanFiles=false because no copy or staging exists before the share is taken.
                terminal(s, ShareState.REJECTED, ResultSpec(ResultKind.ERROR, reason), true, cleanFiles = false)
                queue.add(ShareAction.Hook(s.hook, ActivityOutcome.FINISH))
            } else handOff(s)
        }
        drain()
        return true
    }

    /** Gives the share to the regular sheet, moving any text into the held slot. */
    private fun handOff(s: Share) {
        // The text moves to the held slot before terminal runs, and wipeText=false, so the sheet
        // still gets the text.
        val text = s.text
        s.text = null
        text?.let { holdLocked(s.id, it) }
        // The share ends as HANDED_OFF with no result posted; the sheet takes over from here.
        terminal(s, ShareState.HANDED_OFF, null, true, cleanFiles = false, wipeText = false)
        queue.add(ShareAction.Hook(s.hook, ActivityOutcome.SHEET))
    }

    // ---- held sheet text --------------------------------------------------------------

    fun hasHeldText(): Boolean {
        // True only while the text has not yet been handed out. After takeSheetText this is false,
        // even though sheetSlotBusy stays true.
        synchronized(lock) { return held?.text != null }
    }

    fun sheetSlotBusy(): Boolean {
        // Any claimed slot, even an emptied one, makes arriveLocked answer Busy.
        synchronized(lock) { return held != null }
    }

    fun releaseSheetText() {
        // Frees the slot immediately, cancelling its timer and zeroing any text still in it.
        synchronized(lock) { held?.let { it.timer?.cancel(); it.text?.let { t -> Arrays.fill(t, 0, t.size, '\u0000') }; held = null } }
    }

    /** Hands the held text out once; the slot itself stays claimed until its timer fires. */
    fun takeSheetText(): String? {
        synchronized(lock) {
            val h = held ?: return null
            val t = h.text ?: return null
            // Clearing the text first makes a second call return null.
            h.text = null
            h.timer?.cancel()
            val id = h.id
            // Restarts the 60 s timer, so the emptied slot stays claimed for another minute after
            // handout.
            h.timer = scheduler.schedule(ShareRules.HELD_TEXT_MS) { heldTimer(id) }
            val copy = String(t)
            // The returned String is a copy; only the char array can be zeroed.
            Arrays.fill(t, 0, t.size, '\u0000')
            return copy
        }
    }

    private fun heldTimer(id: String) {
        synchronized(lock) {
            val h = held ?: return
            // The id check stops a timer from an earlier slot from clearing a newer one.
            if (h.id != id) return
            h.text?.let { Arrays.fill(it, 0, it.size, '\u0000') }
            held = null
        }
    }

    private fun holdLocked(id: String, text: CharArray) {
        val h = Held(id, text, null)
        // The slot clears itself after 60 s if nothing takes or releases the text.
        h.timer = scheduler.schedule(ShareRules.HELD_TEXT_MS) { heldTimer(id) }
        held = h
        queue.add(ShareAction.SignalSheetText(id))
    }

    // ---- sheet workers ----------------------------------------------------------------

    fun workerStarted() { synchronized(lock) { workers++ } }

    /**
     * Clamped at zero, so an extra finish call cannot push the count negative.
     */
    fun workerFinished() { synchronized(lock) { workers = (workers - 1).coerceAtLeast(0) } }

    fun workerReady(id: String, files: List<OpenedFile>): Boolean {
        val ready: Boolean
        synchronized(lock) {
            val s = current
            // Files are accepted only for the live share while it waits in OPENING. Late or stale
            // reports return false.
            if (s != null && s.id == id && s.state == ShareState.OPENING) {
                s.timers.remove("desc")?.cancel()
                s.files = files
                s.state = ShareState.READY
                bump(s)
                // If take already parked a callback, it gets the file list now and the share
                // becomes TAKEN.
                completeWaiterLocked(s)
                ready = true
            } else {
                ready = false
            }
        }
        drain()
        return ready
    }

    /**
     * Called both by the 2 s "desc" timer and from outside. The OPENING check makes a second call
     * do nothing.
     */
    fun workerFailed(id: String) {
        synchronized(lock) {
            val s = current ?: return
            if (s.id != id || s.state != ShareState.OPENING) return
            s.timers.remove("desc")?.cancel()
            handOff(s)
        }
        drain()
    }

    // ---- copy registration -------------------------------------------------------------

    fun copyStart(id: String): CopyTicket? {
        synchronized(lock) {
            val s = current
            // Accepts only file shares in TAKEN or any state declared after TAKEN in ShareState.
            if (s == null || s.id != id || s.kind != ShareKind.FILES || s.state.ordinal < ShareState.TAKEN.ordinal) return null
            // Repeated calls return the same ticket, so one share never has two copies.
            s.copy?.let { return it }
            val ticket = CopyTicket(id, s.files)
            s.copy = ticket
            copyThreads[id] = ticket
            // Once the countdown is running, the copy is bounded to 120 s past its deadline. If
            // time has already run past that, max(0, …) orphans it at once. Before the countdown,
            // anchorLocked arms the bound instead.
            s.deadline?.let { armCopyBound(ticket, it + ShareRules.COPY_BOUND_MS - clock.now()) }
            return ticket
        }
    }

    fun copyReady(t: CopyTicket) {
        synchronized(lock) {
            // Orphaned tickets and tickets no longer attached to the live share, compared by
            // identity, are ignored.
            if (t.orphaned) return
            val s = current ?: return
            if (s.id != t.shareId || s.copy !== t) return
            when (s.state) {
                ShareState.TAKEN, ShareState.COUNTING, ShareState.PREPARING -> {
                    // Unblocks commitLocked for a file share. In other states the report is
                    // dropped.
                    s.copyReady = true
                    queue.add(ShareAction.SignalCopy(s.id, true, null))
                }
                else -> Unit
            }
        }
        drain()
    }

    /** Reasons other than "nofit" and "failed" are reported as "unreadable". */
    fun copyFailed(t: CopyTicket, reason: String) {
        synchronized(lock) {
            if (t.orphaned) return
            val s = current ?: return
            if (s.id != t.shareId || s.copy !== t) return
            when (s.state) {
                ShareState.TAKEN, ShareState.COUNTING, ShareState.PREPARING -> {
                    // Any other reason is collapsed, so only the two listed words or "unreadable"
                    // ever reach the signal and the posted result.
                    val safe = if (reason == "nofit" || reason == "failed") reason else "unreadable"
                    queue.add(ShareAction.SignalCopy(s.id, false, safe))
                    // Ends the share as CANCELLED with an error result. Because cleanFiles is on,
                    // terminal also marks the ticket for discard and deletes staging.
                    terminal(s, ShareState.CANCELLED, ResultSpec(ResultKind.ERROR, safe), true)
                }
                else -> Unit
            }
        }
        drain()
    }

    fun copyEnd(t: CopyTicket) {
        synchronized(lock) {
            // Called when the copy thread ends, whether or not the copy was orphaned. It drops the
            // registry entry and both pending orphan timers.
            copyThreads.remove(t.shareId)
            copyTimers.remove("bound-${t.shareId}")?.cancel()
            copyTimers.remove("abort-${t.shareId}")?.cancel()
            // Detaches the ticket only if the live share still points at this same ticket. A copy
            // that ended ready stays attached, so the share's end still deletes its staging.
            current?.takeIf { it.copy === t && !it.copyReady }?.copy = null
        }
    }

    /** Gives up on a copy that outlived its bound: marks it orphaned, closes it and deletes its staging. */
    private fun orphan(ticket: CopyTicket) {
        synchronized(lock) {
            // Ignores stale timers: a ticket already replaced in the registry, or already
            // orphaned.
            if (copyThreads[ticket.shareId] !== ticket || ticket.orphaned) return
            // A copy that never started is dropped from the registry right away.
            if (!ticket.started) {
                copyThreads.remove(ticket.shareId)
                copyTimers.remove("bound-${ticket.shareId}")?.cancel()
                copyTimers.remove("abort-${ticket.shareId}")?.cancel()
                current?.takeIf { it.copy === ticket }?.copy = null
            }
            // A started copy stays registered as orphaned until its copyEnd, and until then it
            // counts against new file arrivals in arriveLocked.
            ticket.orphaned = true
            ticket.aborted = true
            ticket.discard = true
            // Closing and deleting run through the sink after the lock is released.
            queue.add(ShareAction.GuardedClose(ticket))
            queue.add(ShareAction.DeleteStaging(ticket.shareId, ticket.dirs.toList()))
        }
        drain()
    }

    // ---- commit ------------------------------------------------------------------------

    fun commit(id: String, earlySide: Boolean, foreground: Boolean): CommitResult {
        val result: CommitResult
        synchronized(lock) {
            val s = current
            if (s == null || s.id != id) {
                val known = known[id]
                // For ids that are not live, the last known state is reported; ids never seen or
                // already evicted read as EXPIRED.
                result = CommitResult.Terminal(if (known != null) known else ShareState.EXPIRED)
            } else result = when (s.state) {
                // A taken share has no countdown yet, so the caller is told to retry after 500 ms.
                ShareState.TAKEN -> CommitResult.Early(EARLY_UNANCHORED_MS)
                ShareState.PREPARING, ShareState.COUNTING -> commitLocked(s, earlySide, foreground)
                else -> CommitResult.Terminal(s.state)
            }
        }
        drain()
        return result
    }

    private fun commitLocked(s: Share, earlySide: Boolean, foreground: Boolean): CommitResult {
        val now = clock.now()
        // A share in COUNTING or PREPARING normally has a deadline. Without one, the caller again
        // retries after 500 ms.
        val deadline = s.deadline ?: return CommitResult.Early(EARLY_UNANCHORED_MS)
        // Example: a commit made 1200 ms before the deadline returns Early(1200).
        if (now < deadline) return CommitResult.Early(deadline - now)
        val copying = s.kind == ShareKind.TEXT || s.copyReady
        // Extra time past the deadline only when the share had to wait for its copy.
        val allowance = if (!s.wasPreparing && copying) 0L else ShareRules.COPY_BOUND_MS
        if (now > deadline + allowance + ShareRules.GRACE_MS) {
            terminal(s, ShareState.EXPIRED, ResultSpec(ResultKind.NOT_SENT, null), true)
            return CommitResult.Terminal(ShareState.EXPIRED)
        }
        // Commit only on an interactive, unlocked device with the notice still showing.
        if (!power.interactive() || keyguard.locked() || !earlySide || !foreground || !probe.noticeShown(s.id)) {
            terminal(s, ShareState.CANCELLED, ResultSpec(ResultKind.NOT_SENT, null), true)
            return CommitResult.NotSent
        }
        if (!copying) {
            // Only the first such commit moves COUNTING to PREPARING and posts the preparing
            // notice. Later commits while PREPARING just return Preparing again.
            if (s.state == ShareState.COUNTING) {
                s.state = ShareState.PREPARING
                s.wasPreparing = true
                bump(s)
                queue.add(ShareAction.PostPreparing(s.id, s.device, s.first, s.epoch))
            }
            return CommitResult.Preparing
        }
        s.state = ShareState.COMMITTED
        bump(s)
        // The countdown watchdog is replaced by a commit watchdog: 30 s for text and 150 s for
        // files, after which the share ends as UNCONFIRMED.
        s.timers.remove("countdown")?.cancel()
        val span = if (s.kind == ShareKind.TEXT) ShareRules.COMMITTED_TEXT_MS else ShareRules.COMMITTED_FILES_MS
        s.timers["committed"] = scheduler.schedule(span) { committedWatchdog(s.id) }
        // The first-run mark is queued only when a commit actually wins.
        if (s.first) queue.add(ShareAction.MarkFirstRunSeen(s.id))
        return CommitResult.Won
    }

    // ---- results ---------------------------------------------------------------------

    fun report(id: String, outcome: String, device: String? = null) {
        synchronized(lock) {
            val s = current ?: return
            if (s.id != id) return
            // Before a commit, only "failed" acts, and it cancels the share. Other outcomes are
            // ignored.
            if (s.state == ShareState.TAKEN || s.state == ShareState.COUNTING || s.state == ShareState.PREPARING) {
                if (outcome == "failed") terminal(s, ShareState.CANCELLED, ResultSpec(ResultKind.NOT_SENT, null), true)
            } else {
                // Only a COMMITTED share takes a final result. The device is replaced only when a
                // new one is given.
                if (s.state != ShareState.COMMITTED) return
                if (device != null) s.device = device
                when (outcome) {
                    "done" -> terminal(s, ShareState.DONE, ResultSpec(ResultKind.SENT, null), true, cleanFiles = false)
                    "unconfirmed" -> terminal(s, ShareState.UNCONFIRMED, ResultSpec(ResultKind.UNCONFIRMED, null), true, cleanFiles = false)
                    "failed" -> terminal(s, ShareState.FAILED, ResultSpec(ResultKind.FAILED, null), true)
                }
            }
        }
        drain()
    }

    fun noticeTicket(id: String, device: String?): NoticeTicket? {
        synchronized(lock) {
            val s = current ?: return null
            // Issued only in TAKEN. The ticket pins the current epoch so that anchorLocked can
            // detect any change since.
            if (s.id != id || s.state != ShareState.TAKEN) return null
            s.device = device
            return NoticeTicket(id, s.epoch)
        }
    }

    fun anchor(t: NoticeTicket, anchored: Boolean): AnchorResult {
        // anchorLocked takes the lock itself, so these two entry points do not lock.
        return anchorLocked(t, anchored)
    }

    fun postFailed(t: NoticeTicket) {
        anchorLocked(t, false)
    }

    /** Starts the countdown once its notice is posted; a stale ticket only cancels its notice. */
    private fun anchorLocked(ticket: NoticeTicket, anchored: Boolean): AnchorResult {
        val result: AnchorResult
        synchronized(lock) {
            val s = current
            // A stale ticket still queues a CancelNotice, so a notice posted too late for its
            // share gets taken down.
            if (s == null || s.id != ticket.id || s.state != ShareState.TAKEN || s.epoch != ticket.epoch) {
                queue.add(ShareAction.CancelNotice(ticket.id))
                result = AnchorResult.Lost
            } else if (!anchored) {
                // The countdown notice could not be posted, so the share is cancelled with a
                // NOT_SENT result.
                terminal(s, ShareState.CANCELLED, ResultSpec(ResultKind.NOT_SENT, null), true)
                result = AnchorResult.PostFailed
            } else {
                val now = clock.now()
                s.seconds = ShareRules.seconds(s.touch)
                // Example: seconds=3 gives a deadline of now+3000. A text share's watchdog then
                // fires after 7000+3000 = 10000 ms.
                val deadline = now + s.seconds * 1000L
                s.deadline = deadline
                s.state = ShareState.COUNTING
                bump(s)
                // The arrival watchdog stops here, because the share now has a posted countdown.
                s.timers.remove("arrival")?.cancel()
                val grace = if (s.kind == ShareKind.TEXT) ShareRules.TEXT_DEADLINE_SLACK_MS else 125_000L
                s.timers["countdown"] = scheduler.schedule(grace + (deadline - now)) { countdownWatchdog(ticket.id) }
                // A copy started before the countdown is bounded now, at seconds×1000+120000 ms
                // from now.
                s.copy?.let { armCopyBound(it, deadline + ShareRules.COPY_BOUND_MS - now) }
                // Only a countdown that actually starts is reported to the rate limiter.
                rate.countdownPosted(now)
                result = AnchorResult.Anchored(s.seconds * 1000L)
            }
        }
        drain()
        return result
    }

    private fun arrivalWatchdog(id: String) {
        synchronized(lock) {
            val s = current ?: return
            if (s.id != id) return
            // Covers every state before the countdown, so a share that never reaches COUNTING
            // within its 5 s or 10 s window expires.
            if (s.state == ShareState.ARRIVED || s.state == ShareState.OPENING ||
                s.state == ShareState.READY || s.state == ShareState.TAKEN
            ) {
                s.timers.remove("desc")?.cancel()
                terminal(s, ShareState.EXPIRED, ResultSpec(ResultKind.NOT_SENT, null), true)
            }
        }
        drain()
    }

    private fun countdownWatchdog(id: String) {
        synchronized(lock) {
            val s = current ?: return
            if (s.id != id) return
            // Fires a grace period after the deadline: 7 s for text and 125 s for files. COMMITTED
            // shares are left to their own watchdog.
            if (s.state == ShareState.COUNTING || s.state == ShareState.PREPARING)
                terminal(s, ShareState.EXPIRED, ResultSpec(ResultKind.NOT_SENT, null), true)
        }
        drain()
    }

    private fun committedWatchdog(id: String) {
        synchronized(lock) {
            val s = current ?: return
            if (s.id != id || s.state != ShareState.COMMITTED) return
            // cleanFiles=false, as with a "unconfirmed" report: files and staging are kept because
            // the send may have gone through.
            terminal(s, ShareState.UNCONFIRMED, ResultSpec(ResultKind.UNCONFIRMED, null), true, cleanFiles = false)
        }
        drain()
    }

    /** No verdict arrived within the window, so the share goes to the sheet. */
    private fun windowTimer(id: String) {
        synchronized(lock) {
            val s = current ?: return
            if (s.id != id || s.state != ShareState.ARRIVED) return
            // The entry is removed without cancelling, because this timer is the one running.
            s.timers.remove("window")
            handOff(s)
        }
        drain()
    }

    // ---- taking the share ---------------------------------------------------------------

    fun take(id: String, kind: ShareKind, cb: (TakeResult) -> Unit) {
        synchronized(lock) {
            val s = current
            // The kind must match as well as the id. Every mismatch is answered with Lost through
            // the queue, after the lock is released.
            if (s == null || s.id != id || s.kind != kind) {
                queue.add(ShareAction.Complete(cb, TakeResult.Lost))
            } else {
                when (s.state) {
                    // Only one waiter per share; a previous one is told the share is lost.
                    ShareState.ARRIVED, ShareState.OPENING -> {
                        s.waiter?.let { queue.add(ShareAction.Complete(it, TakeResult.Lost)) }
                        s.waiter = cb
                    }
                    ShareState.READY -> {
                        // A READY share is answered at once, and its state becomes TAKEN.
                        s.waiter = cb
                        completeWaiterLocked(s)
                    }
                    else -> queue.add(ShareAction.Complete(cb, TakeResult.Lost))
                }
            }
        }
        drain()
    }

    private fun completeWaiterLocked(s: Share) {
        val waiter = s.waiter ?: return
        if (s.state != ShareState.READY) return
        s.waiter = null
        s.state = ShareState.TAKEN
        bump(s)
        // A null text yields an empty string. Files are numbered by their position in the list.
        val result = if (s.kind == ShareKind.TEXT) {
            TakeResult.Text(s.text?.let { String(it) } ?: "")
        } else {
            TakeResult.Files(s.files.mapIndexed { index, f -> FileInfo(index, f.name, f.size) })
        }
        // The array is zeroed after copying it into the result. From now on the share holds no
        // text, but s.files is kept for copyStart.
        s.text?.let { Arrays.fill(it, 0, it.size, '\u0000') }
        s.text = null
        queue.add(ShareAction.Complete(waiter, result))
    }

    fun cancel(id: String): CancelToast {
        val toast: CancelToast
        synchronized(lock) {
            val s = current
            if (s != null && s.id == id) {
                // Before a commit, cancelling ends the share with a CANCELLED result. A COMMITTED
                // share is not touched; the caller only gets a toast.
                when (s.state) {
                    ShareState.TAKEN -> {
                        terminal(s, ShareState.CANCELLED, ResultSpec(ResultKind.CANCELLED, null), true)
                        toast = CancelToast.NONE
                    }
                    ShareState.PREPARING, ShareState.COUNTING -> {
                        terminal(s, ShareState.CANCELLED, ResultSpec(ResultKind.CANCELLED, null), true)
                        toast = CancelToast.NONE
                    }
                    ShareState.COMMITTED -> toast = CancelToast.ALREADY_SENT
                    else -> toast = CancelToast.NONE
                }
            } else {
                val state = known[id]
                // For an id that is not live, the toast depends on the last known state.
                toast = when (state) {
                    null -> CancelToast.NOTHING_SENT
                    ShareState.DONE -> CancelToast.ALREADY_SENT
                    ShareState.UNCONFIRMED -> CancelToast.COULD_NOT_CONFIRM
                    else -> CancelToast.NONE
                }
                // An unknown id may still have a notice showing.
                if (state == null) queue.add(ShareAction.CancelNotice(id))
            }
        }
        drain()
        return toast
    }

    fun dismiss(id: String) {
        synchronized(lock) {
            // Like cancel, but ends the share without posting any result.
            val s = current ?: return
            if (s.id != id) return
            when (s.state) {
                ShareState.TAKEN, ShareState.PREPARING, ShareState.COUNTING ->
                    terminal(s, ShareState.CANCELLED, null, true)
                else -> Unit
            }
        }
        drain()
    }

    fun stateOf(id: String): ShareState? {
        // Gives the live state if this id is live, otherwise the last known final state, or null.
        synchronized(lock) { return if (current?.id == id) current?.state else known[id] }
    }

    fun liveId(): String? { synchronized(lock) { return current?.id } }

    fun touchOf(id: String): Boolean { synchronized(lock) { return current?.takeIf { it.id == id }?.touch ?: false } }

    fun countOf(id: String): Int? { synchronized(lock) { return current?.takeIf { it.id == id }?.count } }

    fun kindOf(id: String): ShareKind? { synchronized(lock) { return current?.takeIf { it.id == id }?.kind } }

    fun deadlineOf(id: String): Long? { synchronized(lock) { return current?.takeIf { it.id == id }?.deadline } }

    fun hasLive(): Boolean { synchronized(lock) { return current != null } }

    fun activityDone(id: String) {
        synchronized(lock) {
            val s = current ?: return
            // Only a READY share records this, so a later onDestroy keeps it instead of
            // withdrawing it.
            if (s.id == id && s.state == ShareState.READY) s.activityDone = true
        }
    }

    /** Counts an arrival against the rate limit without creating a share. */
    fun countOnly() {
        synchronized(lock) {
            // Counts an arrival without checking allows, so the count can rise past the limit
            // here.
            rate.count(clock.now())
        }
    }

    /** Withdraws a share whose activity was destroyed before it was taken. */
    fun onDestroy(id: String?) {
        if (id == null) return
        synchronized(lock) {
            val s = current ?: return
            if (s.id != id) return
            when (s.state) {
                // A share that was never taken ends as WITHDRAWN with no result. A READY share
                // whose activity finished is kept.
                ShareState.ARRIVED, ShareState.OPENING -> withdraw(s)
                ShareState.READY -> if (!s.activityDone) withdraw(s)
                else -> Unit
            }
        }
        drain()
    }

    private fun withdraw(s: Share) {
        // terminal cancels every timer anyway; this also removes "desc" from the map first.
        s.timers.remove("desc")?.cancel()
        // With no ticket, terminal still queues CloseFiles for opened files; cleanFiles=false only
        // skips staging deletion.
        terminal(s, ShareState.WITHDRAWN, null, true, cleanFiles = false)
    }

    // ---- the sink, and teardown ----------------------------------------------------

    /** Runs queued actions with at most one drainer at a time. */
    private fun drain() {
        // The CAS lets only one thread run actions at a time. A thread that loses just returns,
        // because the winner re-checks the queue after clearing the flag.
        while (draining.compareAndSet(false, true)) {
            try {
                while (true) {
                    val action = queue.poll() ?: break
                    try {
                        // Actions run in the order they were queued, so within one call, signals
                        // and cleanup run in the order terminal added them.
                        sink.run(action)
                    } catch (e: RuntimeException) {
                        // A failing action must not stop the remaining ones.
                    }
                }
            } finally { draining.set(false) }
            // Another thread may have queued actions after the inner loop finished.
            if (queue.isEmpty()) break
        }
    }

    /**
     * Ends a share: cancels its timers, records its final state, completes any waiter
     * and queues the cleanup and signals. [cleanFiles] discards copies and staging,
     * [wipeText] clears the share's text.
     */
    private fun terminal(
        s: Share, state: ShareState, result: ResultSpec?, signalEnded: Boolean,
        cleanFiles: Boolean = true, wipeText: Boolean = true,
    ) {
        // The state changes and the epoch is bumped first, so any NoticeTicket issued earlier
        // becomes stale.
        s.state = state
        bump(s)
        for (timer in s.timers.values) timer.cancel()
        s.timers.clear()
        // The identity check keeps a newer live share from being cleared by a call on an older
        // one.
        if (current === s) current = null
        known[s.id] = state
        // LinkedHashMap keeps insertion order, so the first key is the oldest. Recording an id
        // already present keeps its old position.
        while (known.size > KNOWN_MAX) known.remove(known.keys.iterator().next())
        queue.add(ShareAction.CancelIntents(s.id))
        // A take still parked is answered with Lost, so its callback always runs.
        s.waiter?.let { queue.add(ShareAction.Complete(it, TakeResult.Lost)) }
        s.waiter = null
        if (wipeText) {
            s.text?.let { Arrays.fill(it, 0, it.size, '\u0000') }
            s.text = null
        }
        queue.add(ShareAction.CancelNotice(s.id))
        val ticket = s.copy
        // A running copy is aborted, not closed here. If it has not ended within 10 s, orphan
        // gives up on it.
        if (ticket != null) {
            ticket.aborted = true
            if (cleanFiles) ticket.discard = true
            // Orphan the copy if it has not ended shortly after the abort.
            copyTimers.remove("abort-${s.id}")?.cancel()
            copyTimers["abort-${s.id}"] = scheduler.schedule(ShareRules.COPY_ABORT_MS) { orphan(ticket) }
            queue.add(ShareAction.AbortCopy(ticket))
        } else if (s.files.isNotEmpty()) {
            queue.add(ShareAction.CloseFiles(s.files))
        }
        s.files = emptyList()
        if (cleanFiles && s.kind == ShareKind.FILES)
            // Staging directories are taken from the ticket, or none when no copy was made.
            queue.add(ShareAction.DeleteStaging(s.id, ticket?.dirs?.toList() ?: emptyList()))
        if (signalEnded) queue.add(ShareAction.SignalEnded(s.id, state))
        // The posted result carries the device and first-run flag the share had when it ended.
        result?.let { queue.add(ShareAction.PostResult(it.kind, it.reason, s.device, s.first)) }
    }

    /**
     * Called on every state change. NoticeTicket validity depends on it.
     */
    private fun bump(s: Share) { s.epoch++ }

    /** Orphans the copy if it is still running after [remaining] ms. */
    private fun armCopyBound(ticket: CopyTicket, remaining: Long) {
        // Re-arming replaces any earlier bound for this share, so each copy has only one bound at
        // a time.
        copyTimers.remove("bound-${ticket.shareId}")?.cancel()
        copyTimers["bound-${ticket.shareId}"] =
            scheduler.schedule(max(0L, remaining)) { orphan(ticket) }
    }
}
