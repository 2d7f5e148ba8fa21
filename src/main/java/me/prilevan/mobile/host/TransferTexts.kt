/*
 * Builds the Android notifications for transfers: one child per transfer rebuilt whole from a
 * ChildSpec, a group summary from a SummarySpec, and a silent standalone notice that times out
 * after six hours. Children and the summary share the group "prilevan-transfers". Taps open
 * MainActivity through activity PendingIntents, while dismissals and direct ops are broadcast to
 * NotifyActionReceiver, with the tref carried as an extra where there is one. Each child
 * PendingIntent gets its request code from TransferIds.requestCode(generation, op), which keeps
 * each op's intent distinct. Whether an op is in newOps decides whether its intent is cancelled
 * and recreated or updated in place, and every PendingIntent is immutable.
 */
package me.prilevan.mobile.host

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import me.prilevan.mobile.MainActivity
import me.prilevan.mobile.R

/**
 * The transfer notifications: one group summary, a child per transfer under
 * it, and a standalone notice.
 */
internal object TransferTexts {
    /** How long the notice stays up. */
    const val NOTICE_TIMEOUT_MS = 6L * 3600 * 1000

    /** A first posting replaces any earlier intent, later ones only update it. */
    private fun first(first: Boolean): Int =
        if (first) PendingIntent.FLAG_CANCEL_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT

    /**
     * An activity tap. Its tref travels as an extra next to the action.
     */
    private fun activity(
        context: Context,
        requestCode: Int,
        action: String,
        mayAlert: Boolean,
        tref: String? = null
    ): PendingIntent = PendingIntent.getActivity(
        context, requestCode, activityIntent(context, action, tref),
        first(mayAlert) or PendingIntent.FLAG_IMMUTABLE
    )

    /** The intent that opens [MainActivity] with the given action. */
    fun activityIntent(ctx: Context, action: String, tref: String? = null): Intent =
        Intent(action).setClass(ctx, MainActivity::class.java)
            .setPackage(ctx.packageName)
            // Reuse a running MainActivity instead of stacking a new one.
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .also { if (tref != null) it.putExtra("me.prilevan.mobile.extra.TREF", tref) }

    /**
     * A tap that broadcasts into [NotifyActionReceiver] instead of opening the
     * activity.
     */
    private fun broadcast(context: Context, requestCode: Int, intent: Intent, mayAlert: Boolean): PendingIntent =
        PendingIntent.getBroadcast(
            context, requestCode, intent,
            first(mayAlert) or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * The summary passes a null tref, so its dismissal broadcast carries no tref extra.
     */
    fun deleteIntent(ctx: Context, tref: String?): Intent =
        Intent("me.prilevan.mobile.action.DISMISSED")
            .setClass(ctx, NotifyActionReceiver::class.java)
            .setPackage(ctx.packageName)
            .also { if (tref != null) it.putExtra("me.prilevan.mobile.extra.TREF", tref) }

    /**
     * The broadcast intent for a direct action on the transfer.
     */
    fun directIntent(ctx: Context, op: TransferIds.Op, tref: String?): Intent =
        Intent(DirectActions.ACTIONS.getValue(op))
            .setClass(ctx, NotifyActionReceiver::class.java)
            .setPackage(ctx.packageName)
            .also { if (tref != null) it.putExtra("me.prilevan.mobile.extra.TREF", tref) }

    /** The private text per state. */
    private fun bodyRes(key: BodyKey): Int = when (key) {
        // FINISHED throws here, but body branches on FINISHED before calling bodyRes, so that case
        // is never reached through body.
        BodyKey.OFFERED -> R.string.notify_offered
        BodyKey.RECEIVING -> R.string.notify_receiving
        BodyKey.WAITING -> R.string.notify_waiting
        BodyKey.PAUSED_YOU -> R.string.notify_paused_you
        BodyKey.PAUSED_OTHER -> R.string.notify_paused_other
        BodyKey.PAUSED_SPACE -> R.string.notify_paused_space
        BodyKey.VERIFYING -> R.string.notify_verifying
        BodyKey.FINISHED -> throw IllegalStateException("the finished text is a plural")
        BodyKey.FAILED_REFUSED -> R.string.notify_failed_refused
        BodyKey.FAILED_SPACE -> R.string.notify_failed_space
        BodyKey.FAILED_LIMIT -> R.string.notify_failed_limit
        BodyKey.FAILED_CHANGED -> R.string.notify_failed_changed
        BodyKey.FAILED_EXPIRED -> R.string.notify_failed_expired
        BodyKey.FAILED_DAMAGED -> R.string.notify_failed_damaged
        BodyKey.FAILED_PROTOCOL -> R.string.notify_failed_protocol
        BodyKey.FAILED_STORAGE -> R.string.notify_failed_storage
        BodyKey.FAILED_UNTRUSTED -> R.string.notify_failed_untrusted
        BodyKey.FAILED_TIMEOUT -> R.string.notify_failed_timeout
        BodyKey.FAILED_OTHER -> R.string.notify_failed_other
    }

    /**
     * Every text gets the same five format arguments, so a string can use any of name, device,
     * size, percent and days by position. For the plural, spec.days picks the quantity form, so
     * days=1 chooses the singular form in English.
     */
    private fun body(context: Context, spec: ChildSpec): String = if (spec.body == BodyKey.FINISHED)
        // The finished text is a plural on the days left.
        context.resources.getQuantityString(
            R.plurals.notify_finished, spec.days,
            spec.name, spec.device, spec.size, spec.percent, spec.days
        )
    else context.getString(
        bodyRes(spec.body), spec.name, spec.device, spec.size,
        spec.percent, spec.days
    )

    /**
     * This is the text of the public version, which the lock screen shows in place of a private
     * notification's content.
     */
    private fun publicText(context: Context, key: PublicKey): String = context.getString(
        when (key) {
            PublicKey.OFFERED -> R.string.notify_public_offered
            PublicKey.ARRIVING -> R.string.notify_public_arriving
            PublicKey.ARRIVED -> R.string.notify_public_arrived
            PublicKey.FAILED -> R.string.notify_public_failed
        }
    )

    private fun groupAlert(alert: GroupAlert): Int = when (alert) {
        GroupAlert.ALL -> NotificationCompat.GROUP_ALERT_ALL
        GroupAlert.SUMMARY -> NotificationCompat.GROUP_ALERT_SUMMARY
        GroupAlert.CHILDREN -> NotificationCompat.GROUP_ALERT_CHILDREN
    }

    /**
     * One transfer's notification, rebuilt whole from its spec. It shows a
     * determinate progress bar when the spec carries progress.
     */
    @Suppress("LongMethod")
    fun child(ctx: Context, spec: ChildSpec): Notification {
        // The collapsed view shows only bodyText, while the expanded BigTextStyle view also shows
        // the optional no-service and done lines.
        val bodyText = body(ctx, spec)
        var text = bodyText
        if (spec.noServiceLine) text += "\n" + ctx.getString(R.string.notify_no_service_line)
        if (spec.noticeLine) text += "\n" + ctx.getString(R.string.notify_done_line)

        // The tref travels with the tap only for offers; a transfers tap opens the general view.
        val tapAction = if (spec.tap == Tap.OFFERS) "me.prilevan.mobile.action.SHOW_OFFERS"
        else "me.prilevan.mobile.action.SHOW_TRANSFERS"
        // Passing "CONTENT in newOps" as mayAlert makes a newly added content op cancel and
        // recreate its PendingIntent, while an existing one only updates its extras.
        val tapIntent = activity(
            ctx, TransferIds.requestCode(spec.generation, TransferIds.Op.CONTENT),
            tapAction, TransferIds.Op.CONTENT in spec.newOps,
            if (spec.tap == Tap.OFFERS) spec.tref else null
        )
        val deleteIntent = broadcast(
            ctx, TransferIds.requestCode(spec.generation, TransferIds.Op.DISMISSED),
            deleteIntent(ctx, spec.tref), TransferIds.Op.DISMISSED in spec.newOps
        )

        val public = NotificationCompat.Builder(ctx, spec.channel.id)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(ctx.getString(R.string.transfers_public_title))
            .setContentText(publicText(ctx, spec.publicText))
            .build()

        // A timeoutMs of zero or less is raised to 1 ms, so such a notification times out almost
        // at once, and a value of 1 or more is passed through unchanged.
        val builder = NotificationCompat.Builder(ctx, spec.channel.id)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title(ctx, spec.title))
            .setContentText(bodyText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(tapIntent)
            .setDeleteIntent(deleteIntent)
            .setOngoing(spec.ongoing)
            .setAutoCancel(spec.autoCancel)
            // Never alert twice for the same notification.
            .setOnlyAlertOnce(spec.onlyAlertOnce)
            .setSilent(spec.silent)
            .setGroup("prilevan-transfers")
            .setGroupAlertBehavior(groupAlert(spec.groupAlert))
            // The timeout is at least 1 ms.
            .setTimeoutAfter(if (spec.timeoutMs < 1L) 1L else spec.timeoutMs)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
        // The bar's maximum of 1000 matches the permille scale, so a progress of 250 fills a
        // quarter of it.
        if (spec.progress != null) {
            val permille = spec.progress.toInt()
            builder.setProgress(1000, permille, false)
        }

        // REVIEW and SAVE open the activity with the tref, while other ops are broadcast only if
        // DirectActions has an action for them; ops without one add no button.
        for (op in spec.actions) when (op) {
            TransferIds.Op.REVIEW -> builder.addAction(
                0,
                ctx.getString(R.string.notify_action_review), activity(
                    ctx, TransferIds.requestCode(spec.generation, TransferIds.Op.REVIEW),
                    "me.prilevan.mobile.action.SHOW_OFFERS",
                    TransferIds.Op.REVIEW in spec.newOps, spec.tref
                )
            )
            TransferIds.Op.SAVE -> builder.addAction(
                0,
                ctx.getString(R.string.notify_action_save), activity(
                    ctx, TransferIds.requestCode(spec.generation, TransferIds.Op.SAVE),
                    "me.prilevan.mobile.action.SAVE", TransferIds.Op.SAVE in spec.newOps,
                    spec.tref
                )
            )
            else -> if (DirectActions.ACTIONS.containsKey(op)) builder.addAction(
                0,
                ctx.getString(directTitle(op)), broadcast(
                    ctx, TransferIds.requestCode(spec.generation, op),
                    directIntent(ctx, op, spec.tref), op in spec.newOps
                )
            )
        }
        return builder.build()
    }

    private fun title(context: Context, title: Title): String = context.getString(
        when (title) {
            Title.OFFERED -> R.string.notify_state_offered
            Title.RECEIVING -> R.string.notify_state_receiving
            Title.WAITING -> R.string.notify_state_waiting
            Title.PAUSED -> R.string.notify_state_paused
            Title.VERIFYING -> R.string.notify_state_verifying
            Title.FINISHED -> R.string.notify_state_finished
            Title.FAILED -> R.string.notify_state_failed
        }
    )

    /**
     * Any op other than ACCEPT, PAUSE or RESUME gets the cancel label.
     */
    private fun directTitle(op: TransferIds.Op): Int = when (op) {
        TransferIds.Op.ACCEPT -> R.string.notify_action_accept
        TransferIds.Op.PAUSE -> R.string.notify_action_pause
        TransferIds.Op.RESUME -> R.string.notify_action_resume
        else -> R.string.notify_action_cancel
    }

    /**
     * The group summary: the file count, how many need the user, and how
     * many more there are.
     */
    fun summary(ctx: Context, spec: SummarySpec): Notification {
        val res = ctx.resources
        // With files=3 and needYou=1, this gives the plural file-count text, then ", ", then the
        // plural need-you text; when needYou is 0, that second part is left out.
        var text = res.getQuantityString(R.plurals.notify_summary_files, spec.files, spec.files)
        if (spec.needYou > 0) text += ", " + res.getQuantityString(
            R.plurals.notify_summary_need_you,
            spec.needYou, spec.needYou
        )
        // The summary and notice use fixed request codes instead of per-generation ones, and
        // mayAlert false means their intents are always updated in place.
        val contentIntent = activity(
            ctx, TransferIds.RC_SUMMARY_TAP, "me.prilevan.mobile.action.SHOW_TRANSFERS",
            false
        )
        val deleteIntent = broadcast(
            ctx, TransferIds.RC_SUMMARY_DELETE, deleteIntent(ctx, null),
            false
        )
        // Unlike the children, the summary posts on the ATTENTION channel with public visibility,
        // because its text holds only counts.
        val builder = NotificationCompat.Builder(ctx, Chan.ATTENTION.id)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(text)
            .setContentIntent(contentIntent)
            .setDeleteIntent(deleteIntent)
            .setGroup("prilevan-transfers")
            .setGroupSummary(true)
            .setGroupAlertBehavior(groupAlert(spec.groupAlert))
            .setOnlyAlertOnce(spec.onlyAlertOnce)
            .setSilent(spec.silent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // The line about further transfers is shown only when there are any.
        if (spec.more > 0) builder.setContentText(
            res.getQuantityString(
                R.plurals.notify_summary_more,
                spec.more, spec.more
            )
        )
        return builder.build()
    }

    /**
     * The notice has no delete intent and no group, and it alerts silently only once.
     */
    fun notice(ctx: Context): Notification {
        val tap = activity(
            ctx, TransferIds.RC_NOTICE_TAP, "me.prilevan.mobile.action.SHOW_TRANSFERS",
            false
        )
        return NotificationCompat.Builder(ctx, Chan.TRANSFERS.id)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(ctx.getString(R.string.transfers_public_title))
            .setContentText(ctx.getString(R.string.notify_notice_text))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setTimeoutAfter(NOTICE_TIMEOUT_MS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
}
