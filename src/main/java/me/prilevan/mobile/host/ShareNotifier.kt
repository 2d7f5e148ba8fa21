/*
 * Turns each NoticePlan into a system notification on one of two silent channels: "prilevan-share"
 * at high importance for transfers and "prilevan-share-notice" at low importance. post is the
 * single path to the notification manager; it creates the channels, optionally clears countdowns,
 * then builds and notifies. Countdown notices use id 2000 tagged with the share id, and results
 * use the untagged id 2001, so both can be found and cancelled later. probe reports whether a
 * high-importance notice can actually appear and whether one is showing for a given share. Every
 * tap, dismiss and cancel action is a PendingIntent aimed at MainActivity or NotifyActionReceiver
 * inside this package.
 */
package me.prilevan.mobile.host

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import me.prilevan.mobile.MainActivity
import me.prilevan.mobile.R

object ShareNotifier {
    /**
     * Lives in the singleton, so one limiter spans every postResult call for the life of the
     * process.
     */
    private val limiter = ShareRules.NoticeLimiter()

    fun ensureChannels(context: Context) {
        // With no NotificationManager available, channel setup is skipped silently.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val transfer =
            NotificationChannel(
                "prilevan-share",
                context.getString(R.string.channel_transfer),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                // High importance without sound, vibration or badge gives a prominent but quiet
                // notice; private lock-screen visibility hides the body there.
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        // Re-creating an existing channel id only refreshes its name, so calling this before every
        // post is harmless and keeps any importance the user chose.
        manager.createNotificationChannel(transfer)
        val notice =
            NotificationChannel(
                "prilevan-share-notice",
                context.getString(R.string.channel_notice),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        manager.createNotificationChannel(notice)
    }

    /**
     * Below API 33 there is no runtime notification permission, so it counts as granted.
     */
    internal fun permitted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns false when the manager is missing or when building or notifying throws a
     * RuntimeException, and true once notify is accepted.
     */
    fun post(context: Context, plan: NoticePlan): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        return try {
            ensureChannels(context)
            // Clears every countdown, whatever its share, before the new notice goes up.
            if (plan.cancelFirst) {
                cancelCountdown(context, null)
            }
            // The tag and id pair identifies the notice, so posting the same pair again replaces
            // it in place.
            manager.notify(plan.tag, plan.id, build(context, plan))
            true
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * A null shareId removes every countdown; otherwise only the one tagged with that share.
     */
    fun cancelCountdown(context: Context, shareId: String?) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        try {
            if (shareId != null) {
                manager.cancel(shareId, ShareIds.ID_COUNTDOWN)
            } else {
                // activeNotifications lists only this app's notices, so filtering on id 2000 finds
                // countdowns of every share.
                manager.activeNotifications.filter { it.id == ShareIds.ID_COUNTDOWN }.forEach {
                    manager.cancel(it.tag, it.id)
                }
            }
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Rate-limited kinds only clear the previous result when the limiter allows a new one;
     * the result is posted either way.
     */
    fun postResult(
        context: Context,
        kind: ResultKind,
        device: String?,
        detail: String?,
        success: Boolean,
        nowMs: Long,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val announced = !NoticePlan.rateLimited(kind) || limiter.postsNew(nowMs)
        if (announced && NoticePlan.rateLimited(kind)) {
            try {
                // An untagged cancel matches only the untagged result notice with id 2001.
                manager.cancel(ShareIds.ID_RESULT)
            } catch (_: RuntimeException) {
            }
        }
        post(context, NoticePlan.result(kind, device, detail, success))
    }

    /**
     * FLAG_NO_CREATE returns an existing PendingIntent or null, and cancelling it makes the cancel
     * and dismiss actions on already-posted notices inert. The lookup matches only when the
     * request code, action, data and component equal those used by pending.
     */
    fun cancelIntents(context: Context, shareId: String) {
        for ((action, uri, requestCode) in listOf(
            Triple("me.prilevan.mobile.action.CANCEL_SHARE", ShareIds.cancelUri(shareId), ShareIds.RC_CANCEL),
            Triple("me.prilevan.mobile.action.DISMISS_SHARE", ShareIds.dismissUri(shareId), ShareIds.RC_DISMISS),
        )) {
            try {
                PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    broadcastIntent(context, action, uri),
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                )?.cancel()
            } catch (_: RuntimeException) {
            }
        }
    }

    fun cancelResult(context: Context) {
        try {
            context.getSystemService(NotificationManager::class.java)
                ?.cancel(ShareIds.ID_RESULT)
        } catch (_: RuntimeException) {
        }
    }

    /** Importance of the channel, or IMPORTANCE_NONE when it does not exist. */
    internal fun channelImportance(manager: NotificationManager, channelId: String): Int =
        manager.getNotificationChannel(channelId)?.importance
            ?: NotificationManager.IMPORTANCE_NONE

    /**
     * usable checks whether a new high-importance notice could be seen now; noticeShown checks
     * whether the countdown for one share is actually posted.
     */
    fun probe(context: Context): NotificationProbe = object : NotificationProbe {
        override fun usable(): Boolean {
            val manager = context.getSystemService(NotificationManager::class.java)
                ?: return false
            // Channels are created first so that a channel missing only because it was never made
            // does not read as IMPORTANCE_NONE.
            ensureChannels(context)
            return permitted(context) &&
                manager.areNotificationsEnabled() &&
                channelImportance(manager, "prilevan-share") >=
                NotificationManager.IMPORTANCE_HIGH &&
                // Any Do Not Disturb filter may hold the notice back.
                manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL
        }

        override fun noticeShown(shareId: String): Boolean {
            val manager = context.getSystemService(NotificationManager::class.java)
                ?: return false
            if (!permitted(context) || !manager.areNotificationsEnabled()) {
                return false
            }
            // If the user has lowered the transfer channel, the countdown counts as not shown even
            // when it is posted.
            if (channelImportance(manager, "prilevan-share") <
                NotificationManager.IMPORTANCE_HIGH
            ) {
                return false
            }
            return try {
                manager.activeNotifications.any {
                    it.id == ShareIds.ID_COUNTDOWN && it.tag == shareId
                }
            } catch (_: RuntimeException) {
                false
            }
        }
    }

    /**
     * The public version shown on a locked screen carries only the plan's publicText, not the
     * device-specific body.
     */
    private fun build(context: Context, plan: NoticePlan): Notification {
        val body = text(context, plan.text, plan)
        val publicVersion =
            Notification.Builder(context, plan.channel)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentText(text(context, plan.publicText, plan))
                .build()
        val builder =
            Notification.Builder(context, plan.channel)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(body)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setOngoing(plan.ongoing)
                .setAutoCancel(plan.autoCancel)
                .setOnlyAlertOnce(plan.onlyAlertOnce)
                .setTimeoutAfter(plan.timeoutMs)
                .setContentIntent(pending(context, plan.contentAction))
        // The first-run hint appears only in the expanded big-text view; the collapsed line keeps
        // the plain body.
        if (plan.firstRun) {
            builder.setStyle(
                Notification.BigTextStyle()
                    .bigText(body + "\n" + context.getString(R.string.share_first_run_hint)),
            )
        }
        plan.group?.let {
            // GROUP_ALERT_ALL lets both the summary and the children of a group alert.
            builder.setGroup(it).setGroupAlertBehavior(Notification.GROUP_ALERT_ALL)
        }
        plan.deleteAction?.let {
            builder.setDeleteIntent(pending(context, it))
        }
        plan.cancelAction?.let {
            val icon = Icon.createWithResource(context, android.R.drawable.ic_menu_close_clear_cancel)
            builder.addAction(
                Notification.Action.Builder(
                    icon,
                    context.getString(R.string.share_action_cancel),
                    pending(context, it),
                ).build(),
            )
        }
        plan.countdownRemainingMs?.let {
            // setWhen takes an absolute wall-clock time, so the remaining time is added to now.
            // For example, 5000 ms left shows a chronometer counting down from 0:05.
            builder.setWhen(System.currentTimeMillis() + it)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
        }
        return builder.build()
    }

    private fun text(context: Context, text: NoticeText, plan: NoticePlan): String {
        // A missing device name is formatted in as an empty string rather than failing.
        val device = plan.device ?: ""
        val resources = context.resources
        return when (text) {
            // The count both selects the plural form and fills a format argument, followed by the
            // device and seconds.
            NoticeText.SENDING_FILE ->
                resources.getQuantityString(
                    R.plurals.share_sending_files,
                    plan.count,
                    device,
                    plan.count,
                    plan.seconds,
                )
            NoticeText.SENDING_TEXT ->
                context.getString(R.string.share_sending_text, device, plan.count, plan.seconds)
            NoticeText.PREPARING -> context.getString(R.string.share_preparing, device)
            NoticeText.SENT -> context.getString(R.string.share_sent, device)
            NoticeText.CANCELLED -> context.getString(R.string.share_cancelled)
            NoticeText.NOT_SENT -> context.getString(R.string.share_not_sent)
            NoticeText.UNCONFIRMED -> context.getString(R.string.share_unconfirmed)
            NoticeText.FAILED -> context.getString(R.string.share_failed, device)
            NoticeText.BUSY -> context.getString(R.string.share_busy)
            NoticeText.UNREACHABLE -> context.getString(R.string.share_unreachable, device)
            NoticeText.TEXT_OFF -> context.getString(R.string.share_text_off, device)
            NoticeText.CLIPBOARD_OFF -> context.getString(R.string.share_clipboard_off)
            NoticeText.TOO_LARGE -> context.getString(R.string.share_too_large, device)
            NoticeText.TOO_LARGE_SHEET -> context.getString(R.string.share_too_large_sheet)
            NoticeText.UNREADABLE -> context.getString(R.string.share_unreadable)
            NoticeText.NO_FIT -> context.getString(R.string.share_no_fit)
            NoticeText.PUBLIC_SENDING -> context.getString(R.string.share_public_sending)
            NoticeText.PUBLIC_RESULT -> context.getString(R.string.share_public_result)
        }
    }

    /**
     * Without FLAG_NO_CREATE these calls create the PendingIntent when none exists, which is what
     * the !! relies on. FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and refreshes
     * it.
     */
    private fun pending(context: Context, spec: IntentSpec): PendingIntent {
        if (spec.broadcast) {
            return PendingIntent.getBroadcast(
                context,
                spec.requestCode,
                broadcastIntent(context, spec.action, spec.data ?: ""),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )!!
        }
        val intent =
            Intent(spec.action).apply {
                setClass(context, MainActivity::class.java)
                setPackage(context.packageName)
                // SINGLE_TOP with CLEAR_TOP hands the intent to a running MainActivity at the top
                // instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        return PendingIntent.getActivity(
            context,
            spec.requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )!!
    }

    /**
     * The data URI keeps intents for different shares distinct, because intent matching compares
     * data. The explicit class and package keep the broadcast inside the app.
     */
    private fun broadcastIntent(context: Context, action: String, uri: String): Intent =
        Intent(action).apply {
            setClass(context, NotifyActionReceiver::class.java)
            setPackage(context.packageName)
            data = Uri.parse(uri)
            // FLAG_RECEIVER_FOREGROUND runs the receiver at foreground priority, so action taps
            // are handled promptly.
            addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        }
}
