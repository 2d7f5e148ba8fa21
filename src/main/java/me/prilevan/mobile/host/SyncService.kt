/*
 * Keeps one foreground service alive while any reason wants it, and shows a quiet notification
 * that names the current reason. Callers use the companion's start, stop, setPairing and
 * setTransfer. Each one changes the shared ServiceReasons under lock, recomputes running, and
 * hands the resulting effect to apply, which starts, stops or refreshes the service. The started
 * instance then calls startForeground, or stops again if every reason was dropped in the meantime.
 * The Stop tap, refusals and timeouts feed back into the same reasons and flags, and state() turns
 * these into a word for the UI.
 */
package me.prilevan.mobile.host

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import me.prilevan.mobile.MainActivity
import me.prilevan.mobile.R

/**
 * Foreground service that shows its notification whenever any reason
 * (standing, pairing or a transfer) wants the service.
 *
 * Which reasons exist and how they combine is ServiceReasons' business. This
 * class registers changes with it under [lock], applies the resulting effect,
 * and keeps [running], [stoppedByAndroid] and [stoppedByUser] up to date.
 */
class SyncService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Published under lock so that apply can reach the live instance for a REFRESH effect.
        synchronized(lock) { instance = this }
    }

    override fun onDestroy() {
        // The identity check keeps a late onDestroy of an older instance from clearing a newer
        // one.
        synchronized(lock) { if (instance === this) instance = null }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // The notification's Stop action drops only the standing reason;
            // if another reason still wants the service, the notification is
            // refreshed instead of tearing the service down.
            val stillRunning = synchronized(lock) {
                // stoppedByUser is set only if the standing reason was still held, so a Stop tap
                // while only pairing or a transfer holds the service leaves it unchanged.
                if (reasons.standing) {
                    stoppedByUser = true
                    reasons.setStanding(false)
                }
                // Example: standing and pairing are both held. Dropping standing leaves wanted
                // true, so the notification is refreshed and the service keeps running.
                running = reasons.wanted
                running
            }
            if (stillRunning) refresh() else {
                @Suppress("DEPRECATION") stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            return START_NOT_STICKY
        }
        // A service started with startForegroundService must call startForeground soon after. On
        // SDK 34 and later the data-sync type is passed explicitly.
        try {
            val notification = buildNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            // running is read again because all reasons may have been dropped between the start
            // request and this call, for example by stop() right after start(). In that case the
            // service drops its notification and stops at once.
            val stillWanted = synchronized(lock) { running }
            if (!stillWanted) {
                // No reason wants the service any more by the time it started.
                @Suppress("DEPRECATION") stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        } catch (_: RuntimeException) {
            // The foreground start was refused after the service was started:
            // record the refusal and tear the service down.
            refusedLate()
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /** Android's foreground-service time limit was reached. */
    override fun onTimeout(startId: Int) = timedOut()

    /** Android's foreground-service time limit was reached. */
    override fun onTimeout(startId: Int, fgsType: Int) = timedOut()

    /** Stops the service after a timeout and tells the transfer side if a transfer was running. */
    private fun timedOut() {
        val stop: Boolean
        // stop is read before reasons.timedOut() runs, so it shows whether a transfer held the
        // service when the limit hit. running is cleared whatever timedOut() returns.
        synchronized(lock) {
            // Only the current service instance acts on a timeout.
            if (instance !== this) return
            stop = reasons.transfer
            if (reasons.timedOut()) stoppedByAndroid = true
            running = false
        }
        @Suppress("DEPRECATION") stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        if (stop) TransferNotifier.serviceTimedOut(applicationContext)
    }

    /**
     * Builds the notification from the current reasons, both for the first startForeground and for
     * later refreshes.
     */
    private fun buildNotification(): Notification {
        // Creating the channel again is idempotent and restores a deleted one.
        getSystemService(NotificationManager::class.java)?.run {
            createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
        }
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
        // one.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The Stop action sends ACTION_STOP back to this service, and onStartCommand handles it
        // before any foreground start.
        val stop = PendingIntent.getService(this, 1,
            Intent(this, SyncService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Text and showStop are taken in one locked read, so both come from the same state of the
        // reasons.
        val (text, showStop) = synchronized(lock) { reasons.text to reasons.showStop }
        // Low priority, silent and VISIBILITY_SECRET keep the notification quiet and hide it on a
        // secure lock screen.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(when (text) {
                ServiceReasons.Text.STANDING -> R.string.service_notification_standing
                ServiceReasons.Text.PAIRING -> R.string.service_notification_pairing
                ServiceReasons.Text.TRANSFER -> R.string.service_notification_transfer
            }))
            .setContentIntent(open)
            .apply { if (showStop) addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.service_notification_stop), stop) }
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET).build()
    }

    /**
     * Re-posts the notification after the reasons changed. Failures are
     * ignored: a notification update must not take the service down.
     */
    private fun refresh() {
        try {
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
        } catch (_: RuntimeException) {
        }
    }

    companion object {
        private const val CHANNEL_ID = "prilevan-connection"
        /**
         * 100 lies outside TransferIds.OWN_IDS, so transfer notifications never replace this one.
         */
        private const val NOTIFICATION_ID = 100
        private const val ACTION_STOP = "me.prilevan.mobile.action.STOP_SERVICE"

        // Guards the reasons, the service instance and the flags below.
        val lock = Object()
        /**
         * Set in onCreate and cleared in onDestroy. While it is null, a REFRESH effect does
         * nothing.
         */
        private var instance: SyncService? = null
        /**
         * The single ServiceReasons shared by the companion and the running instance. It is read
         * and changed only while lock is held.
         */
        private val reasons = ServiceReasons()
        /** The reason the last foreground start was made for. */
        private var startedFor = ServiceReasons.Reason.STANDING
        /** Whether some reason currently wants the foreground service. */
        @Volatile var running = false
            private set

        /** Set when Android stopped or refused the service; cleared by [start]. */
        @Volatile var stoppedByAndroid = false
            private set

        /** [stoppedByAndroid] as it was before the last [start] cleared it. */
        @Volatile private var stoppedByAndroidBeforeStart = false

        val TRANSFER_REASON = true

        /** Whether the user stopped the standing service. */
        @Volatile var stoppedByUser = false

        /** The service state as a word for the UI. */
        fun state() = synchronized(lock) { when {
            // Order decides the word: a user stop wins over everything, and "running" needs the
            // standing reason. A service held only by pairing or a transfer therefore reports
            // stoppedByAndroid or stopped.
            stoppedByUser -> "userStopped"
            running && reasons.standing -> "running"
            stoppedByAndroid -> "stoppedByAndroid"
            else -> "stopped"
        } }

        fun markStoppedByUser(stopped: Boolean) {
            synchronized(lock) { stoppedByUser = stopped }
        }

        /** Registers the standing reason and starts the service if needed. */
        fun start(context: Context): Boolean = synchronized(lock) {
            // The old value is kept so that refused() can restore it. Example: Android stopped the
            // service, start() clears the flag, the new start is refused, and the flag returns to
            // true.
            stoppedByAndroidBeforeStart = stoppedByAndroid
            stoppedByAndroid = false
            val effect = reasons.setStanding(true)
            running = reasons.wanted
            apply(context, effect, ServiceReasons.Reason.STANDING)
        }

        /** Drops the standing reason; the service stops if nothing else wants it. */
        fun stop(context: Context) {
            synchronized(lock) {
                val effect = reasons.setStanding(false)
                running = reasons.wanted
                apply(context, effect, ServiceReasons.Reason.STANDING)
            }
        }

        val standing: Boolean get() = synchronized(lock) { reasons.standing }

        /** Registers or drops the pairing reason; false if the start was refused. */
        fun setPairing(context: Context, pairing: Boolean): Boolean = synchronized(lock) {
            // When no reason holds the service, any start this causes is for pairing alone. The
            // saved flag is cleared so that a refusal here does not raise stoppedByAndroid.
            if (!reasons.wanted) stoppedByAndroidBeforeStart = false
            val effect = reasons.setPairing(pairing)
            running = reasons.wanted
            apply(context, effect, ServiceReasons.Reason.PAIRING)
        }

        /** Registers or drops the transfer reason; REFUSED if the start was refused. */
        fun setTransfer(context: Context, active: Boolean, kills: Boolean): ServiceReasons.TransferAnswer =
            synchronized(lock) {
                if (!reasons.wanted) stoppedByAndroidBeforeStart = false
                // change carries both the effect to apply and the answer returned to the caller.
                val change = reasons.setTransfer(active, kills, TRANSFER_REASON)
                running = reasons.wanted
                // A refused start replaces the answer from the reasons with REFUSED.
                if (apply(context, change.effect, ServiceReasons.Reason.TRANSFER)) change.answer
                else ServiceReasons.TransferAnswer.REFUSED
            }

        /** Applies an effect to the system; callers hold [lock]. A refused start is recorded here. */
        private fun apply(context: Context, effect: ServiceReasons.Effect, reason: ServiceReasons.Reason): Boolean =
            when (effect) {
                // startedFor lets refusedLate name the reason behind a refusal that only shows up
                // later, in onStartCommand.
                ServiceReasons.Effect.START -> {
                    startedFor = reason
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) startApi31(context) else startLegacy(context))
                        .also { if (!it) refused(reason) }
                }
                // Failures of stopService are swallowed, and STOP always reports success.
                ServiceReasons.Effect.STOP -> { try { context.stopService(Intent(context, SyncService::class.java)) } catch (_: RuntimeException) {} ; true }
                // With no live instance nothing is refreshed, and the effect still counts as
                // success.
                ServiceReasons.Effect.REFRESH -> { instance?.refresh() ; true }
                ServiceReasons.Effect.NONE -> true
            }

        /** Records that the foreground start for [reason] was refused. */
        private fun refused(reason: ServiceReasons.Reason) {
            // Taking lock again works because JVM monitors are reentrant; apply calls this while
            // it already holds lock.
            synchronized(lock) {
                reasons.refuse(reason)
                running = reasons.wanted
                // A refusal sets stoppedByAndroid only if it was set before the last start()
                // cleared it.
                if (stoppedByAndroidBeforeStart) stoppedByAndroid = true
            }
        }

        /** A refusal that only surfaced in onStartCommand: no reason keeps the service. */
        private fun refusedLate() = synchronized(lock) {
            // refused drops only the reason the start was for. clear then drops all the others,
            // because the service could not enter the foreground for any of them.
            refused(startedFor)
            reasons.clear()
            running = false
        }

        /**
         * Only the refusal exception and SecurityException count as refusals here. Any other
         * RuntimeException propagates out of apply to the caller.
         */
        private fun startApi31(context: Context): Boolean = try {
            ContextCompat.startForegroundService(context, Intent(context, SyncService::class.java))
            true
        } catch (_: ForegroundServiceStartNotAllowedException) {
            false
        } catch (_: SecurityException) {
            false
        }

        /** Before SDK 31: any failure to start counts as a refusal. */
        @Suppress("DEPRECATION")
        private fun startLegacy(context: Context): Boolean = try {
            ContextCompat.startForegroundService(context, Intent(context, SyncService::class.java))
            true
        } catch (_: RuntimeException) {
            false
        }
    }
}
