/*
 * Process-wide singleton that connects Android to a TransferNotifierCore, which holds the transfer
 * notification state. Each entry point builds the core lazily if needed, forwards the event, then
 * calls rearm. rearm keeps one main-looper callback pending for the core's next wake time, and
 * that callback ticks the core and reschedules itself. The nested AndroidPlatform is what the core
 * calls back into to post, cancel and list notifications and to release pending intents. Entry
 * points without a Context only reach a core that already exists.
 */
package me.prilevan.mobile.host

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import me.prilevan.mobile.R

object TransferNotifier {
    /**
     * Built once by core(ctx) and kept for the process; null until the first call that supplies a
     * Context.
     */
    private var core: TransferNotifierCore? = null
    private val handler = Handler(Looper.getMainLooper())
    private var app: Context? = null

    /** The core's two clocks, as SupplierDispatch reaches them. */
    @JvmStatic
    fun elapsedMillis(): Long = SystemClock.elapsedRealtime()

    @JvmStatic
    fun wallClockMillis(): Long = System.currentTimeMillis()

    /**
     * Synchronized so concurrent first callers cannot build two cores; the monotonic elapsed clock
     * and the wall clock are passed separately, and building also stores the application context
     * in app.
     */
    @Synchronized
    private fun core(ctx: Context): TransferNotifierCore =
        core
            ?: TransferNotifierCore(
                AndroidPlatform(ctx.applicationContext.also { app = it }),
                { SystemClock.elapsedRealtime() },
                { System.currentTimeMillis() },
                TransferIds.seed(SystemClock.elapsedRealtime()),
                DirectPolicy(Build.VERSION.SDK_INT, DirectActions.ACCEPT, DirectActions.CONTROLS),
            ).also { core = it }

    /**
     * Each run ticks the core and schedules the next run, so the loop stops only when nextWake
     * returns null.
     */
    private val wake = Runnable {
        core?.tick()
        rearm()
    }

    /**
     * Removing first keeps at most one wake pending. A past target runs at once: nextWake 1500
     * with now 2000 gives a delay of -500, which is posted with delay 0.
     */
    private fun rearm() {
        handler.removeCallbacks(wake)
        val n = core?.nextWake() ?: return
        val delay = n - SystemClock.elapsedRealtime()
        handler.postDelayed(wake, if (delay < 0) 0 else delay)
    }

    fun load(
        context: Context,
    ) {
        // Only the first load goes on. It removes any still-shown notification with one of the own
        // ids, and first cancels its content, delete and action intents so they can no longer
        // fire.
        if (!core(context).firstLoad()) return
        val nm = context.applicationContext.getSystemService(NotificationManager::class.java) ?: return
        for (sbn in nm.activeNotifications) {
            if (sbn.id in TransferIds.OWN_IDS) {
                val n = sbn.notification
                n.contentIntent?.cancel()
                n.deleteIntent?.cancel()
                n.actions?.forEach { it.actionIntent?.cancel() }
                nm.cancel(sbn.id)
            }
        }
    }

    fun onDestroy(context: Context) = core(context).onDestroy()

    fun onStop(context: Context) {
        core(context).onStop()
        rearm()
    }

    fun onResume(context: Context) {
        core(context).onResume()
        rearm()
    }

    fun pickerOpened(context: Context) {
        core(context).pickerOpened()
        rearm()
    }

    fun pickerClosed(context: Context) {
        core(context).pickerClosed()
        rearm()
    }

    fun onPayload(
        context: Context,
        msg: TransferMsg,
    ) {
        core(context).onPayload(msg)
        rearm()
    }

    fun serviceTimedOut(context: Context) {
        core(context).serviceTimedOut()
        rearm()
    }

    fun serviceStarted(context: Context) {
        core(context).serviceStarted()
        rearm()
    }

    /**
     * Without a Context this cannot build the core, so if it runs before any other entry point it
     * only calls rearm, which returns at once while core is null.
     */
    fun summaryDismissed() {
        core?.summaryDismissed()
        rearm()
    }

    fun dismissed(tref: String) {
        core?.dismissed(tref)
        rearm()
    }

    const val GROUP = "prilevan-transfers"
    const val EXTRA_TREF = "me.prilevan.mobile.extra.TREF"
    const val ACTION_DISMISSED = "me.prilevan.mobile.action.DISMISSED"

    /**
     * Reports true before a core exists.
     */
    fun visible(): Boolean = core?.isVisible ?: true

    class AndroidPlatform(
        private val ctx: Context,
    ) : NotifierPlatform {
        private val nm: NotificationManager?
            get() = ctx.getSystemService(NotificationManager::class.java)

        /**
         * Falls back to true when PowerManager is unavailable.
         */
        override fun getInteractive(): Boolean =
            ctx.getSystemService(PowerManager::class.java)?.isInteractive ?: true

        override fun noticeOwed(): Boolean = NotifyAsked.noticeOwed(ctx)

        override fun markNoticeSeen() = NotifyAsked.markNoticeSeen(ctx)

        /**
         * Empty when the manager is unavailable.
         */
        override fun activeIds(): Set<Int> = nm?.activeNotifications?.map { it.id }?.toSet() ?: emptySet()

        override fun cancel(id: Int) {
            nm?.cancel(id)
        }

        /**
         * A missing channel does not count as muted; only one set to IMPORTANCE_NONE does.
         */
        private fun muted(
            nm: NotificationManager,
            channel: String,
        ): Boolean {
            val c = nm.getNotificationChannel(channel)
            return c != null && c.importance == NotificationManager.IMPORTANCE_NONE
        }

        /**
         * False means nothing was shown: there is no manager, the child's channel is muted, or a
         * RuntimeException occurred while building or posting.
         */
        override fun post(spec: ChildSpec): Boolean {
            val nm = nm ?: return false
            return try {
                channels(nm)
                if (muted(nm, spec.channel.id)) {
                    false
                } else {
                    nm.notify(spec.id, TransferTexts.child(ctx, spec))
                    true
                }
            } catch (_: RuntimeException) {
                false
            }
        }

        /**
         * The summary always uses the fixed id 4 and is gated on the attention channel, whatever
         * channels the children use.
         */
        override fun postSummary(spec: SummarySpec): Boolean {
            val nm = nm ?: return false
            return try {
                channels(nm)
                if (muted(nm, Chan.ATTENTION.id)) {
                    false
                } else {
                    nm.notify(4, TransferTexts.summary(ctx, spec))
                    true
                }
            } catch (_: RuntimeException) {
                false
            }
        }

        /**
         * The notice uses the fixed id 5 and is gated on the transfers channel.
         */
        override fun postNotice(): Boolean {
            val nm = nm ?: return false
            return try {
                channels(nm)
                if (muted(nm, Chan.TRANSFERS.id)) {
                    false
                } else {
                    nm.notify(5, TransferTexts.notice(ctx))
                    true
                }
            } catch (_: RuntimeException) {
                false
            }
        }

        /**
         * Rebuilds each pending intent this id may own from the same request code, intent and
         * flags. Because of FLAG_NO_CREATE, a lookup returns null instead of creating an intent,
         * so only existing ones are cancelled. This covers both content actions, review, save, the
         * delete broadcast and every direct action.
         */
        override fun releaseIntents(id: Int) {
            fun keep(
                intent: Intent,
                op: TransferIds.Op,
                activity: Boolean,
            ) {
                val code = TransferIds.requestCode(id, op)
                val pi =
                    if (activity) {
                        PendingIntent.getActivity(ctx, code, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                    } else {
                        PendingIntent.getBroadcast(ctx, code, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                    }
                pi?.cancel()
            }
            listOf("me.prilevan.mobile.action.SHOW_OFFERS", "me.prilevan.mobile.action.SHOW_TRANSFERS").forEach {
                keep(TransferTexts.activityIntent(ctx, it), TransferIds.Op.CONTENT, true)
            }
            keep(TransferTexts.activityIntent(ctx, "me.prilevan.mobile.action.SHOW_OFFERS"), TransferIds.Op.REVIEW, true)
            keep(TransferTexts.activityIntent(ctx, "me.prilevan.mobile.action.SAVE"), TransferIds.Op.SAVE, true)
            keep(TransferTexts.deleteIntent(ctx, null), TransferIds.Op.DISMISSED, false)
            for (op in DirectActions.ACTIONS.keys) {
                keep(TransferTexts.directIntent(ctx, op, null), op, false)
            }
        }

        /**
         * Runs before every post. Creating a channel whose id already exists only updates it, so
         * an importance the user has lowered is kept.
         */
        private fun channels(nm: NotificationManager) {
            val attention = NotificationChannel(Chan.ATTENTION.id, ctx.getString(R.string.chan_attention), NotificationManager.IMPORTANCE_DEFAULT)
            nm.createNotificationChannel(attention)
            val transfers = NotificationChannel(Chan.TRANSFERS.id, ctx.getString(R.string.chan_transfers), NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
            nm.createNotificationChannel(transfers)
        }
    }
}
