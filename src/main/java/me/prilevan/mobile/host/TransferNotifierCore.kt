/*
 * Decides which transfer records get a child notification and a group summary, and when each is
 * posted, cancelled or reposted. Payload frames enter through onPayload, update a Rec in a table
 * of at most 8 slots, and then call pump. Posting only happens after the lifecycle has moved from
 * VISIBLE through STOPPED_PENDING to STOPPED, by way of onStop and tick. While stopped, pump turns
 * the layout into scheduler offers and drains due items into postChild or postSummary, whose
 * successes record each child's signature, deadline and created intents. nextWake and tick form
 * the timer loop, and onResume recalls everything posted while stopped.
 */
package me.prilevan.mobile.host

/**
 * The transfer-notification state machine. Pure logic: the platform and both
 * clocks are injected.
 *
 * Public entry points synchronize on the instance. Children and the group
 * summary are only posted while [vis] is [Vis.STOPPED].
 */
class TransferNotifierCore(
    private val platform: NotifierPlatform,
    private val clock: () -> Long,
    private val wall: () -> Long,
    generation: Int,
    private val direct: DirectPolicy = DirectPolicy.NONE,
) {
    /**
     * VISIBLE lasts until onStop. STOPPED_PENDING lasts until stopAt passes with no picker open,
     * and then tick switches to STOPPED, the only state in which pump posts.
     */
    enum class Vis { VISIBLE, STOPPED_PENDING, STOPPED }

    /**
     * OFFERED maps to OFFER and FINISHED to FINISHED. A record may alert once per class, and
     * lastAlert rate-limits each class across all records.
     */
    enum class AlertClass { OFFER, FINISHED }

    /** Core-side view of one transfer record. */
    class Rec(
        val tref: String,
        val generation: Int,
        val slot: Int,
        val seq: Long,
    ) {
        /**
         * Stays null until the first State frame arrives; a record with a null msg is never
         * eligible, laid out or posted.
         */
        var msg: TransferMsg.State? = null
        /**
         * Starts at -1, so the first frame with rev 0 or more is applied; onPayload drops State
         * frames whose rev is at or below this value.
         */
        var rev = -1L

        /** The user acted on this record; cleared when its state or `by` changes. */
        var handled = false

        /** User swiped the child; cleared when its state or `by` changes. */
        var dismissed = false
        /**
         * True while the child is believed to be in the shade: set by a successful post, and
         * cleared on cancel, swipe, timeout or resume.
         */
        var shown = false

        /** Set when the app stops; an alert is not repeated for a replayed record. */
        var replay = false
        /**
         * Clock time at which the posted child's timeout ends (now plus timeoutFor). A child
         * missing before this time counts as swiped, and after it as timed out. It stays MAX_VALUE
         * until the first post, so a swipe before then is always recorded.
         */
        var deadline = Long.MAX_VALUE
        /**
         * Wall time of the first entry into FINISHED. eligible drops the record a day later, and
         * timeoutFor counts down to the same moment.
         */
        var finishedWall = 0L

        /** Alert classes this record has already used. */
        val alerted = HashSet<AlertClass>()

        /** Clock time of the last ongoing report; drives the silence check. */
        var lastReport = 0L
        /**
         * sig() of the last posted state; when the current signature differs, reconcile queues a
         * fresh post.
         */
        var postedSig: String? = null
        /**
         * Progress at the last post. reconcile queues a PROGRESS update once the current permille
         * differs by PROGRESS_STEP (10) or more.
         */
        var postedPermille = -1
        /**
         * After a post carrying the notice line succeeds, later posts of this record keep the line
         * and markNoticeSeen is not called again.
         */
        var noticeLine = false
        /**
         * Indexed by TransferIds.Op code, so op codes must stay below 8. Records whether the
         * intent for that op exists for this generation, and is reset when the record becomes
         * handled.
         */
        val created = BooleanArray(8)
        /**
         * Only watched records are tested for silence: those ongoing when serviceTimedOut ran, or
         * those reporting an ongoing state during the watch.
         */
        var watched = false
    }

    /**
     * Holds at most 8 records in admission order, each with a distinct slot from 0 to 7; the slot
     * gives the child's notification id.
     */
    private val recs = LinkedHashMap<String, Rec>()
    /**
     * Holds trefs that are gone or were evicted; State frames for them are ignored. It is capped
     * at TOMBSTONES (128).
     */
    private val tombstones = LinkedHashSet<String>()
    private val scheduler = PostScheduler()
    /**
     * Supplies the per-record generation used when releasing intents; admit fails when it returns
     * null.
     */
    private val counter = GenerationCounter(generation)

    private var loaded = false
    var vis = Vis.VISIBLE
        private set
    /**
     * Clock time at which a pending stop becomes STOPPED; pickerClosed can push it later.
     */
    private var stopAt = 0L
    private var pickerOpen = false
    /**
     * After PICKER_MAX_MS (60 s) from this time, tick treats the picker as closed, so an open
     * picker cannot hold off a stop for ever.
     */
    private var pickerSince = 0L

    /**
     * From the latest More frame. more is added to the summary's tile and overflow counts and
     * moreNeed to its needYou count; frames at or below moreRev are dropped.
     */
    private var moreRev = -1L
    private var more = 0
    private var moreNeed = 0

    private var summaryShown = false
    /**
     * Key of tiles, needYou, overflow and shown count at the last summary post. reconcile does not
     * re-offer the summary while the key matches, unless an alert is pending.
     */
    private var summarySig: String? = null
    /**
     * trefs chosen by the last layout; postChild refuses any record outside this set.
     */
    private var shownSet: Set<String> = emptySet()
    /**
     * Eligible records left out because more than MAX_SHOWN qualified; hiddenNeed counts the
     * OFFERED ones among them.
     */
    private var hidden = 0
    private var hiddenNeed = 0
    /**
     * Set when a child's alert is routed through the summary; the next summary post consumes it.
     */
    private var summaryAlertPending = false
    /**
     * onResume recalls children and clears scheduler state only when this is set.
     */
    private var postedWhileStopped = false
    private var lastActiveCheck = 0L

    /** lastAlert: one alert-capable post per class per 30 s across tiles. */
    private val lastAlert = HashMap<AlertClass, Long>()

    /**
     * The silence watch started by serviceTimedOut allows one notice per watch. noticeFailed stops
     * retries until the watch restarts or some record's state changes.
     */
    private var watching = false
    private var noticeFailed = false
    private var noticePosted = false

    /**
     * Grows with each admission; it orders eviction and the layout of terminal records.
     */
    private var seq = 0L

    val isVisible: Boolean
        @Synchronized get() = vis == Vis.VISIBLE

    /** True only on the first call. */
    @Synchronized
    fun firstLoad(): Boolean {
        if (loaded) return false
        loaded = true
        return true
    }

    /**
     * A decoded payload frame. Frames at or below the record's rev are dropped;
     * buried trefs are ignored.
     */
    @Synchronized
    fun onPayload(msg: TransferMsg) {
        // Every accepted frame ends in pump, which has no effect unless the state is STOPPED.
        when (msg) {
            is TransferMsg.State -> {
                if (msg.tref in tombstones) return
                // An unknown tref needs a slot. When admit returns null, the frame is dropped
                // without calling pump.
                val rec = recs[msg.tref] ?: admit(msg.tref) ?: return
                if (msg.rev <= rec.rev) return
                apply(rec, msg)
            }
            is TransferMsg.Gone -> {
                val rec = recs[msg.tref]
                // A Gone frame with a rev equal to the record's still removes it; only older ones
                // are ignored. An unknown tref is buried anyway, so a late State frame cannot
                // recreate it.
                if (rec != null && msg.rev < rec.rev) return
                if (rec != null) release(rec)
                bury(msg.tref)
            }
            is TransferMsg.More -> {
                if (msg.rev <= moreRev) return
                moreRev = msg.rev
                more = msg.more
                moreNeed = msg.need
            }
        }
        pump()
    }

    @Synchronized
    fun dismissed(tref: String) {
        val rec = recs[tref] ?: return
        // A removal at or after the deadline is the timeout, not a user swipe, so it is not
        // recorded as dismissed.
        if (clock() >= rec.deadline) return
        swiped(rec)
        pump()
    }

    // Takes a free slot out of 8; when none is free, evicts the oldest terminal
    // record. Null when nothing can be evicted or no generation is available.
    private fun admit(tref: String): Rec? {
        // Picks the lowest slot from 0 to 7 held by no record; for example, with slots 0, 1 and 3
        // held it picks 2.
        val slot =
            (0 until 8).firstOrNull { s -> recs.values.isEmpty() || recs.values.none { it.slot == s } }
        // When all 8 slots are held, the terminal record admitted earliest gives up its slot: its
        // child and intents are released and its tref is buried. Ongoing records are never
        // evicted, so 8 ongoing records make admit return null.
        val reuse = slot ?: run {
            val victim =
                recs.values.filter { it.msg?.state?.terminal == true }.minByOrNull { it.seq }
                    ?: return null
            val s = victim.slot
            release(victim)
            bury(victim.tref)
            s
        }
        val gen = counter.allocate() ?: return null
        return Rec(tref, gen, reuse, seq++).also { recs[tref] = it }
    }

    private fun bury(tref: String) {
        tombstones.add(tref)
        // LinkedHashSet keeps insertion order, so first() is the oldest tombstone and is dropped
        // first.
        while (tombstones.size > TOMBSTONES) tombstones.remove(tombstones.first())
    }

    // A new state or a different `by` clears dismissed/handled.
    private fun apply(rec: Rec, s: TransferMsg.State) {
        val prev = rec.msg
        // A state change allows the silence notice to be tried again after a failed attempt.
        if (prev?.state != s.state) noticeFailed = false
        // dismissed and handled last only while state and by stay the same; for example, a swiped
        // child paused by the user comes back once a RECEIVING frame arrives.
        if (prev == null || prev.state != s.state || prev.by != s.by) {
            rec.dismissed = false
            rec.handled = false
        }
        // The cleanup below runs only when handled turns on. It cancels the child, releases the
        // generation's intents and clears created, so a later post recreates the intents.
        val wasHandled = rec.handled
        if (s.handled) rec.handled = true
        if (rec.handled && !wasHandled) {
            if (rec.shown) {
                platform.cancel(TransferIds.notificationId(rec.slot))
                rec.shown = false
            }
            platform.releaseIntents(rec.generation)
            rec.created.fill(false)
            scheduler.drop(rec.tref)
        }
        // The stamp is set only on entry, so repeated FINISHED frames keep the original time and
        // the same one-day limit.
        if (s.state == TState.FINISHED && prev?.state != TState.FINISHED) {
            rec.finishedWall = wall()
        }
        rec.msg = s
        rec.rev = s.rev
        // Ongoing frames refresh lastReport for the silence check, and during a watch they add the
        // record to it.
        if (s.state.ongoing) {
            rec.lastReport = clock()
            if (watching) rec.watched = true
        }
    }

    /**
     * Cancels the child, releases the intents, forgets the scheduler entry and frees the slot.
     * Both callers then bury the tref.
     */
    private fun release(rec: Rec) {
        platform.cancel(TransferIds.notificationId(rec.slot))
        platform.releaseIntents(rec.generation)
        scheduler.forget(rec.tref)
        recs.remove(rec.tref)
    }

    private fun pump() {
        if (vis == Vis.STOPPED) {
            reconcile()
            val now = clock()
            checkInterrupted(now)
            val interactive = platform.interactive
            while (true) {
                // Loops until poll returns null; only successful posts are reported back through
                // posted and mark postedWhileStopped.
                val item = scheduler.poll(now, interactive) ?: return
                val posted = if (item.key == SUMMARY_KEY) postSummary(now) else postChild(item, now)
                if (posted) {
                    scheduler.posted(item.key, now)
                    postedWhileStopped = true
                }
            }
        }
    }

    /** Recomputes the layout and queues child and summary posts. */
    private fun reconcile() {
        val laidOut = layout()
        val eligibleCount = recs.values.count { eligible(it) }
        shownSet = laidOut.map { it.tref }.toSet()
        // For example, 7 eligible records with MAX_SHOWN 5 give hidden 2.
        hidden = eligibleCount - laidOut.size
        hiddenNeed = recs.values.count {
            it.tref !in shownSet && eligible(it) && it.msg?.state == TState.OFFERED
        }
        // Records that fell out of the layout lose their child and queued posts but stay in recs.
        for (rec in recs.values) {
            if (rec.tref !in shownSet) {
                if (rec.shown) {
                    platform.cancel(TransferIds.notificationId(rec.slot))
                    rec.shown = false
                }
                scheduler.drop(rec.tref)
            }
        }
        for (rec in laidOut) {
            val m = rec.msg ?: continue
            val terminal = m.state.terminal
            val cls = if (terminal) PostScheduler.Cls.FIRST else PostScheduler.Cls.STATE
            // A post is queued when the child is not shown or its signature changed. A shown child
            // with the same signature is refreshed only for progress: a child posted at 420
            // permille updates at 430 or at 410.
            if (!rec.shown) {
                scheduler.offer(rec.tref, cls, terminal)
                continue
            }
            if (sig(m) != rec.postedSig) {
                scheduler.offer(rec.tref, cls, terminal)
                continue
            }
            if (kotlin.math.abs(m.permille - rec.postedPermille) >= PROGRESS_STEP && barShown(m.state)) {
                scheduler.offer(rec.tref, PostScheduler.Cls.PROGRESS)
            }
        }
        // Shown layout plus hidden eligible records plus the More count.
        val tiles = laidOut.size + hidden + more
        val size = laidOut.size
        if (tiles == 0 && size == 0) {
            if (summaryShown) platform.cancel(4)
            summaryShown = false
            summarySig = null
            scheduler.drop(SUMMARY_KEY)
            return
        }
        // Uses the same key format that postSummary stores in summarySig.
        if ("$tiles|${needYou(laidOut)}|${hidden + more}|$size" == summarySig && !summaryAlertPending) return
        scheduler.offer(SUMMARY_KEY, PostScheduler.Cls.STATE)
    }

    private fun layout(): List<Rec> {
        val eligible = recs.values.filter { eligible(it) }
        // Up to MAX_SHOWN (5) records, every eligible record is laid out in admission order.
        if (eligible.size <= MAX_SHOWN) return eligible
        // Non-terminal records first in admission order, then the newest terminal ones.
        val fresh = eligible.filter { it.msg?.state?.terminal != true }.sortedBy { it.seq }
        val term = eligible.filter { it.msg?.state?.terminal == true }.sortedByDescending { it.seq }
        return (fresh + term).take(MAX_SHOWN)
    }

    private fun eligible(rec: Rec): Boolean {
        val m = rec.msg ?: return false
        // A FINISHED record ages out one day after finishedWall or at its expires wall time,
        // whichever comes first.
        if (rec.handled || rec.dismissed) return false
        if (m.state == TState.FINISHED) {
            if (wall() - rec.finishedWall >= DAY_MS) return false
            val expires = m.expires
            if (expires != null && expires <= wall()) return false
        }
        return true
    }

    private fun checkInterrupted(now: Long) {
        // When a record with a non-terminal state exists, this may post one notice for a silent
        // watched record and then returns. The watch ends only when every record is terminal or
        // has no state.
        if (!watching) return
        for (rec in recs.values) {
            val m = rec.msg
            if (m?.state?.terminal == true) continue
            if (m != null) {
                if (!noticePosted && !noticeFailed) {
                    for (r in recs.values) {
                        val rm = r.msg ?: continue
                        if (!r.watched) continue
                        // WAITING and PAUSED count as silent at once. RECEIVING and VERIFYING
                        // count as silent after SILENCE_MS without an ongoing frame: a last report
                        // at 10 000 is silent from 70 000.
                        val silent = when (rm.state) {
                            TState.WAITING, TState.PAUSED -> true
                            TState.RECEIVING, TState.VERIFYING ->
                                now - r.lastReport >= SILENCE_MS
                            else -> false
                        }
                        if (silent) {
                            // Success and failure both stop further attempts until endWatch runs
                            // or a state change clears noticeFailed.
                            if (platform.postNotice()) {
                                noticePosted = true
                            } else {
                                noticeFailed = true
                            }
                            break
                        }
                    }
                }
                return
            }
        }
        endWatch()
    }

    private fun postChild(item: PostScheduler.Item, now: Long): Boolean {
        val rec = recs[item.key] ?: return false
        val s = rec.msg ?: return false
        // Checked again at post time, because the item may have been queued before the record
        // became ineligible or left the layout.
        if (!eligible(rec) || rec.tref !in shownSet) return false
        // For FINISHED this is the rest of the day: a record finished 20 h ago gets 4 h.
        val timeout = timeoutFor(s, rec)
        if (timeout <= 0) return false
        val cls = alertClass(s.state)
        val others = recs.values.count { it.shown && it.tref != rec.tref }
        // The child counts as grouped when at least one other child is shown.
        val grouped = others + 1 >= 2
        var alertable = false
        if (cls != null) {
            // An alert needs a class this record has not used, a record not marked replay, and 30
            // s since any record used the class. The MIN_VALUE/4 default lets the first use pass
            // without overflow; an OFFER at 40 000 after one at 15 000 stays silent.
            val fresh = cls !in rec.alerted && !rec.replay
            val windowOpen = now - (lastAlert[cls] ?: (Long.MIN_VALUE / 4)) >= ALERT_BUDGET_MS
            alertable = fresh && windowOpen
            rec.alerted.add(cls) // the class counts as used either way
            if (alertable) lastAlert[cls] = now
        }
        // With a group in the shade the alert goes through the summary.
        if (alertable && grouped) {
            summaryAlertPending = true
            scheduler.offer(SUMMARY_KEY, PostScheduler.Cls.STATE)
        }
        val alertHere = alertable && !grouped
        val buttons = direct.buttons(s.ops)
        val ops = listOf(TransferIds.Op.CONTENT, TransferIds.Op.DISMISSED) + buttons
        // Only intents not yet created for this generation are requested.
        val toCreate = ops
            .filter { !rec.created[it.code] }
            .toSet()
        val noticeThisPost = rec.noticeLine || platform.noticeOwed()
        // OFFERED and FINISHED go to the attention channel and other states to transfers.
        // progressNow is null for states without a bar, and VERIFYING shows a full bar.
        val spec = ChildSpec(
            id = TransferIds.notificationId(rec.slot),
            tref = rec.tref,
            generation = rec.generation,
            channel = if (s.state == TState.OFFERED || s.state == TState.FINISHED) Chan.ATTENTION else Chan.TRANSFERS,
            title = titleOf(s.state),
            body = bodyOf(s),
            name = isolate(s.name),
            device = isolate(s.device),
            size = SizeFormat.INSTANCE.format(s.size),
            percent = s.permille / 10,
            days = daysLeft(s),
            noServiceLine = s.noService,
            noticeLine = noticeThisPost,
            publicText = publicOf(s.state),
            ongoing = s.state.ongoing,
            autoCancel = s.state == TState.FAILED,
            onlyAlertOnce = !alertHere,
            silent = !alertHere,
            groupAlert = if (grouped) GroupAlert.SUMMARY else GroupAlert.ALL,
            timeoutMs = timeout,
            progress = when (s.state) {
                TState.WAITING, TState.PAUSED, TState.RECEIVING -> s.permille
                TState.VERIFYING -> 1000
                else -> null
            },
            tap = if (s.state == TState.OFFERED) Tap.OFFERS else Tap.TRANSFERS,
            actions = buttons,
            newOps = toCreate,
            alert = alertHere,
        )
        // On success every op counts as created, replay is cleared and the deadline restarts from
        // now.
        if (platform.post(spec)) {
            if (noticeThisPost && !rec.noticeLine) {
                rec.noticeLine = true
                platform.markNoticeSeen()
            }
            for (op in ops) rec.created[op.code] = true
            rec.shown = true
            rec.replay = false
            rec.postedSig = sig(s)
            rec.postedPermille = s.permille
            rec.deadline = now + timeout
            return true
        }
        // On failure a child that was shown is cancelled, so the shade holds no outdated version.
        if (rec.shown) {
            platform.cancel(spec.id)
            rec.shown = false
        }
        return false
    }

    private fun postSummary(now: Long): Boolean {
        val shownRecs = shownSet.mapNotNull { recs[it] }
        val children = recs.values.count { it.shown }
        val tiles = shownSet.size + hidden + more
        // With no tiles the summary is not posted; reconcile cancels it on that path.
        if (tiles == 0) return false
        val needYou = needYou(shownRecs)
        // A pending summary alert sounds only when two or more children are shown, and it is
        // consumed either way.
        val many = children >= 2
        val alert = summaryAlertPending && many
        summaryAlertPending = false
        val spec = SummarySpec(
            files = tiles,
            needYou = needYou,
            more = this.hidden + more,
            groupAlert = if (many) GroupAlert.SUMMARY else GroupAlert.CHILDREN,
            onlyAlertOnce = !alert,
            silent = !alert,
            firstPost = !summaryShown,
        )
        if (!platform.postSummary(spec)) return false
        summaryShown = true
        summarySig = "$tiles|$needYou|${hidden + more}|${shownSet.size}"
        return true
    }

    /**
     * Counts offers among the given records, plus hidden offers, plus the More frame's need count.
     */
    private fun needYou(list: List<Rec>): Int =
        list.count { it.msg?.state == TState.OFFERED } + hiddenNeed + moreNeed

    @Synchronized
    fun onStop() {
        // Only a call made while VISIBLE starts the delay; repeated stops keep the first stopAt.
        if (vis == Vis.VISIBLE) {
            vis = Vis.STOPPED_PENDING
            stopAt = clock() + STOP_DELAY_MS
        }
    }

    @Synchronized
    fun onResume() {
        vis = Vis.VISIBLE
        pickerOpen = false
        endWatch()
        // Back in the foreground: recall everything posted while stopped and drop the backlog.
        if (postedWhileStopped) {
            for (rec in recs.values) {
                if (rec.shown) {
                    platform.cancel(TransferIds.notificationId(rec.slot))
                    if (rec.msg?.state == TState.FAILED) rec.handled = true
                }
                rec.shown = false
                rec.replay = false
            }
            platform.cancel(4)
            platform.cancel(5)
            summaryShown = false
            summarySig = null
            summaryAlertPending = false
            // Queued posts from the stopped period are discarded with the summary state.
            scheduler.clear()
            postedWhileStopped = false
        }
    }

    @Synchronized
    fun pickerOpened() {
        pickerOpen = true
        pickerSince = clock()
    }

    @Synchronized
    fun pickerClosed() {
        pickerOpen = false
        // Closing the picker during a pending stop moves stopAt to at least STOP_DELAY_MS from
        // now: with stopAt 5 000 and a close at 4 500, stopAt becomes 5 500.
        if (vis == Vis.STOPPED_PENDING) stopAt = kotlin.math.max(stopAt, clock() + STOP_DELAY_MS)
    }

    @Synchronized
    fun onDestroy() {
        pickerOpen = false
    }

    /** The service started: end the watch and clear its notice. */
    @Synchronized
    fun serviceStarted() {
        endWatch()
    }

    /** The service timed out: watch the ongoing records for silence. */
    @Synchronized
    fun serviceTimedOut() {
        // Restarts the watch: only records ongoing now are watched, and a new notice attempt is
        // allowed.
        watching = true
        noticeFailed = false
        for (rec in recs.values) {
            rec.watched = rec.msg?.state?.ongoing == true
        }
    }

    private fun endWatch() {
        // The notice is cancelled only if one was actually posted.
        if (noticePosted) platform.cancel(5)
        watching = false
        noticePosted = false
        noticeFailed = false
        for (rec in recs.values) rec.watched = false
    }

    /**
     * The user swiped the group summary: shown terminal children that are no
     * longer in the shade count as swiped.
     */
    @Synchronized
    fun summaryDismissed() {
        val active = platform.activeIds()
        summaryShown = false
        summarySig = null
        for (rec in recs.values) {
            val m = rec.msg ?: continue
            // Ongoing children are left alone. A shown terminal child whose id is missing from
            // activeIds is recorded as swiped.
            if (!rec.shown || m.state.ongoing) continue
            if (TransferIds.notificationId(rec.slot) !in active) swiped(rec)
        }
        pump()
    }

    /**
     * At most every 45 s, looks for shown children missing from the shade.
     * Before their deadline they were swiped; after it they timed out, and a
     * terminal one is not shown again.
     */
    private fun checkShade(now: Long) {
        // Throttled to once per 45 s; the first call runs because lastActiveCheck starts at 0.
        if (now - lastActiveCheck < 45_000L) return
        lastActiveCheck = now
        val active = platform.activeIds()
        for (rec in recs.values) {
            val m = rec.msg ?: continue
            if (!rec.shown || TransferIds.notificationId(rec.slot) in active) continue
            // A child posted within SHADE_SETTLE_MS (5 s) is not judged yet.
            if (now - lastPostOf(rec) < SHADE_SETTLE_MS) continue
            if (now < rec.deadline) {
                swiped(rec)
                continue
            }
            // An ongoing child that timed out is only marked not shown, so reconcile offers it
            // again while it stays eligible.
            if (m.state.ongoing) {
                rec.shown = false
                continue
            }
            // A terminal child that timed out becomes dismissed and is never shown again for this
            // state.
            rec.shown = false
            rec.dismissed = true
        }
    }

    private fun swiped(rec: Rec) {
        rec.shown = false
        rec.dismissed = true
        scheduler.drop(rec.tref)
    }

    /**
     * The MIN_VALUE/4 default makes a record that was never posted look long overdue without
     * overflowing the additions made by callers.
     */
    private fun lastPostOf(rec: Rec) = scheduler.lastPostOf(rec.tref) ?: (Long.MIN_VALUE / 4)

    /** Earliest time the core needs a tick, or null when nothing is pending. */
    @Synchronized
    fun nextWake(): Long? {
        val now = clock()
        var wake: Long? = null
        fun at(t: Long) {
            wake = if (wake == null) t else kotlin.math.min(wake!!, t)
        }
        if (pickerOpen) at(pickerSince + PICKER_MAX_MS)
        if (vis == Vis.STOPPED_PENDING && !pickerOpen) at(stopAt)
        if (vis == Vis.STOPPED) {
            scheduler.nextDueAt(platform.interactive)?.let { at(it) }
            var covered = false
            for (rec in recs.values) {
                val m = rec.msg ?: continue
                if (!rec.shown) continue
                // An ongoing shown child needs a repost 45 s after its last post, matching the
                // check in tick.
                if (m.state.ongoing && !rec.dismissed) at(lastPostOf(rec) + PostScheduler.HEARTBEAT_MS)
                covered = true // every shown child needs the shade probe
            }
            // Every shown child needs the shade probe, which runs at most once per 45 s.
            if (covered) at(lastActiveCheck + 45_000L)
            if (watching && !noticePosted && !noticeFailed) {
                for (rec in recs.values) {
                    val m = rec.msg ?: continue
                    if (rec.watched && m.state.ongoing) at(rec.lastReport + SILENCE_MS)
                }
            }
        }
        // Never earlier than now, so an overdue time asks for an immediate tick.
        return wake?.let { kotlin.math.max(it, now) }
    }

    /**
     * Periodic tick: picker timeout, the delayed stop, the shade probe and
     * reposts of ongoing children not posted for 45 s.
     */
    @Synchronized
    fun tick() {
        val now = clock()
        if (pickerOpen && now - pickerSince >= PICKER_MAX_MS) pickerOpen = false
        if (vis == Vis.STOPPED_PENDING && now >= stopAt && !pickerOpen) {
            vis = Vis.STOPPED
            // Every record held at the moment of stopping is marked replay, so its first post does
            // not alert.
            for (rec in recs.values) rec.replay = true
        }
        if (vis == Vis.STOPPED) {
            checkShade(now)
            for (rec in recs.values) {
                val m = rec.msg ?: continue
                if (!rec.shown || !m.state.ongoing || rec.dismissed) continue
                // Ongoing children not posted for 45 s are queued again as reposts.
                if (now >= lastPostOf(rec) + PostScheduler.HEARTBEAT_MS) scheduler.offer(rec.tref, PostScheduler.Cls.STATE, heartbeat = true)
            }
        }
        pump()
    }

    // === formatting ===
    private fun alertClass(s: TState): AlertClass? = when (s) {
        TState.FINISHED -> AlertClass.FINISHED
        TState.OFFERED -> AlertClass.OFFER
        else -> null
    }

    /**
     * Only these states get progress-only updates in reconcile.
     */
    private fun barShown(s: TState) =
        s == TState.RECEIVING || s == TState.WAITING || s == TState.PAUSED

    private fun titleOf(s: TState) = when (s) {
        TState.WAITING -> Title.WAITING
        TState.PAUSED -> Title.PAUSED
        TState.RECEIVING -> Title.RECEIVING
        TState.VERIFYING -> Title.VERIFYING
        TState.FINISHED -> Title.FINISHED
        TState.OFFERED -> Title.OFFERED
        else -> Title.FAILED
    }

    private fun bodyOf(s: TransferMsg.State) = when (s.state) {
        TState.WAITING -> BodyKey.WAITING
        // Paused frames choose their body from by: "user", "space" or any other value.
        TState.PAUSED -> when (s.by) {
            "user" -> BodyKey.PAUSED_YOU
            "space" -> BodyKey.PAUSED_SPACE
            else -> BodyKey.PAUSED_OTHER
        }
        TState.RECEIVING -> BodyKey.RECEIVING
        TState.VERIFYING -> BodyKey.VERIFYING
        TState.FINISHED -> BodyKey.FINISHED
        TState.OFFERED -> BodyKey.OFFERED
        else -> BodyKey.failed(s.reason)
    }

    private fun publicOf(s: TState) = when (s) {
        TState.FINISHED -> PublicKey.ARRIVED
        TState.FAILED -> PublicKey.FAILED
        TState.OFFERED -> PublicKey.OFFERED
        else -> PublicKey.ARRIVING
    }

    /** Whole days left, rounded up, at least 1 and at most 9999. */
    private fun daysLeft(s: TransferMsg.State): Int {
        // A missing expiry gives 1. Otherwise the days are rounded up and clamped to 1..9999: 25 h
        // left gives 2, and an elapsed expiry gives 1.
        val exp = s.expires ?: return 1
        val remaining = exp - wall()
        val days = maxOf(1L, (remaining + DAY_MS - 1) / DAY_MS)
        return minOf(days, 9999L).toInt()
    }

    /**
     * The child's auto-timeout; for FINISHED it ends with the same one-day limit that eligible
     * enforces.
     */
    private fun timeoutFor(s: TransferMsg.State, rec: Rec): Long = when (s.state) {
        TState.RECEIVING, TState.VERIFYING -> RECEIVING_TIMEOUT_MS
        TState.FINISHED ->
            minOf(DAY_MS, rec.finishedWall + DAY_MS - wall())
        TState.FAILED -> FAILED_TIMEOUT_MS
        else -> DAY_MS
    }

    // Wraps user-visible text in first-strong isolates (U+2068/U+2069).
    private fun isolate(s: String) = "${'\u2068'}$s${'\u2069'}"

    /**
     * permille is left out, so progress alone never changes the signature; ops are sorted, so
     * their order does not matter.
     */
    private fun sig(s: TransferMsg.State) =
        listOf(s.state.word, s.by, s.reason, s.name, s.device, s.size, s.noService, s.expires, s.ops.sorted())
            .joinToString("|")

    companion object {
        const val ALERT_BUDGET_MS = 30_000L
        const val ALERT_VIA_SUMMARY = true
        const val DAY_MS = 86_400_000L
        const val FAILED_TIMEOUT_MS = 1_800_000L
        const val MAX_SHOWN = 5
        const val PICKER_MAX_MS = 60_000L
        const val PROGRESS_STEP = 10
        const val RECEIVING_TIMEOUT_MS = 90_000L
        private const val SHADE_SETTLE_MS = 5_000L
        const val SILENCE_MS = 60_000L
        const val STOP_DELAY_MS = 1_000L
        private const val SUMMARY_KEY = "summary"
        private const val TOMBSTONES = 128
    }
}
