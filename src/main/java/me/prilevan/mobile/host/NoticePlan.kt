/*
 * Describes every share notification as plain data built by three factories. countdown makes the
 * per-share progress ticket, preparing reuses it with the preparing text and a 150 s timeout, and
 * result makes the outcome notice. All countdown plans share id 2000 and use the share id as tag.
 * Ticks of one share therefore replace each other, while different shares sit side by side in the
 * same group. Result plans all use id 2001 with no tag, so each new outcome replaces the previous
 * one. A result keeps firstRun only when its kind is SENT. rateLimited names the kinds a caller
 * may throttle.
 */
package me.prilevan.mobile.host

/**
 * A notice as plain data: which [NoticeText] it carries and how it behaves.
 * Building the actual `Notification` is a mapping from this with
 * `pendingIntent`s attached.
 */
data class NoticePlan(
    val channel: String,
    val id: Int,
    val tag: String?,
    val group: String?,
    val ongoing: Boolean,
    val autoCancel: Boolean,
    val onlyAlertOnce: Boolean,
    val cancelFirst: Boolean,
    val timeoutMs: Long,
    val text: NoticeText,
    val count: Int,
    val seconds: Int,
    val device: String?,
    val firstRun: Boolean,
    val publicText: NoticeText,
    val cancelAction: IntentSpec?,
    val deleteAction: IntentSpec?,
    val contentAction: IntentSpec,
    val countdownRemainingMs: Long?,
) {
    /**
     * The countdown timeout is 30 s plus any remaining countdown, so 5 000 ms left gives 35 000
     * ms, and null gives 30 000 ms. onlyAlertOnce is the inverse of cancelFirst, so a plan that
     * cancels first alerts again while ordinary ticks stay silent. The distinct request codes
     * 90001, 90003 and 90002 keep the cancel, dismiss and open intents apart.
     */
    companion object {
        /** The countdown ticket. The fixed id and the share id as tag make
         * every tick an update of the same notification. */
        fun countdown(
            shareId: String,
            what: String,
            count: Int,
            seconds: Int,
            device: String?,
            firstRun: Boolean,
            cancelFirst: Boolean,
            countdownRemainingMs: Long?,
        ) = NoticePlan(
            channel = "prilevan-share",
            id = ShareIds.ID_COUNTDOWN,
            tag = shareId,
            group = "prilevan-share",
            ongoing = false,
            autoCancel = false,
            onlyAlertOnce = !cancelFirst,
            cancelFirst = cancelFirst,
            timeoutMs = if (countdownRemainingMs != null) ShareRules.NOTICE_SLACK_MS + countdownRemainingMs else ShareRules.NOTICE_SLACK_MS,
            text = if (what == "text") NoticeText.SENDING_TEXT else NoticeText.SENDING_FILE,
            count = count,
            seconds = seconds,
            device = device,
            firstRun = firstRun,
            publicText = NoticeText.PUBLIC_SENDING,
            cancelAction = IntentSpec(
                action = "me.prilevan.mobile.action.CANCEL_SHARE",
                data = ShareIds.cancelUri(shareId),
                requestCode = ShareIds.RC_CANCEL,
                broadcast = true,
            ),
            deleteAction = IntentSpec(
                action = "me.prilevan.mobile.action.DISMISS_SHARE",
                data = ShareIds.dismissUri(shareId),
                requestCode = ShareIds.RC_DISMISS,
                broadcast = true,
            ),
            contentAction = IntentSpec(
                action = "me.prilevan.mobile.action.SHOW_TRANSFERS", data = null, requestCode = ShareIds.RC_TAP, broadcast = false,
            ),
            countdownRemainingMs = countdownRemainingMs,
        )

        /** The composing ticket: a countdown plan with the preparing text and
         * a longer timeout. */
        fun preparing(shareId: String, device: String?, firstRun: Boolean) = countdown(
            shareId = shareId,
            what = "file",
            count = 1,
            seconds = 0,
            device = device,
            firstRun = firstRun,
            cancelFirst = false,
            countdownRemainingMs = null,
        ).copy(text = NoticeText.PREPARING, timeoutMs = 150_000L)

        /** Which outcomes are rate-limited: busy, error and too-large-sheet. */
        fun rateLimited(kind: ResultKind): Boolean =
            kind == ResultKind.BUSY || kind == ResultKind.ERROR || kind == ResultKind.TOO_LARGE_SHEET

        /** Map an outcome to its plan. Every string is a [NoticeText] word;
         * [reason] selects between the ERROR words. */
        fun result(kind: ResultKind, reason: String?, device: String?, firstRun: Boolean) = NoticePlan(
            channel = "prilevan-share-notice",
            id = ShareIds.ID_RESULT,
            tag = null,
            group = null,
            ongoing = false,
            autoCancel = true,
            onlyAlertOnce = true,
            cancelFirst = false,
            timeoutMs = when (kind) {
                // Sent, cancelled and busy notices time out after 10 s. Not sent, unconfirmed,
                // failed, too-large-sheet and every error stay for 60 s.
                ResultKind.SENT, ResultKind.CANCELLED, ResultKind.BUSY -> 10_000L
                else -> 60_000L
            },
            text = when (kind) {
                // Each kind other than ERROR maps to the NoticeText of the same name, and reason
                // is ignored for them.
                ResultKind.SENT -> NoticeText.SENT
                ResultKind.CANCELLED -> NoticeText.CANCELLED
                ResultKind.NOT_SENT -> NoticeText.NOT_SENT
                ResultKind.UNCONFIRMED -> NoticeText.UNCONFIRMED
                ResultKind.FAILED -> NoticeText.FAILED
                ResultKind.BUSY -> NoticeText.BUSY
                ResultKind.TOO_LARGE_SHEET -> NoticeText.TOO_LARGE_SHEET
                // For ERROR, reason picks the text. "toolarge" shows TOO_LARGE when device is
                // known; with a null device it shows TOO_LARGE_SHEET, the same text as the
                // TOO_LARGE_SHEET kind. A null reason reaches the else branch and shows FAILED.
                ResultKind.ERROR -> when (reason) {
                    "textoff" -> NoticeText.TEXT_OFF
                    "unreachable" -> NoticeText.UNREACHABLE
                    "toolarge" -> if (device != null) NoticeText.TOO_LARGE else NoticeText.TOO_LARGE_SHEET
                    "nofit" -> NoticeText.NO_FIT
                    "unreadable" -> NoticeText.UNREADABLE
                    "clipoff" -> NoticeText.CLIPBOARD_OFF
                    // Unknown reasons fall back to the generic failure text.
                    else -> NoticeText.FAILED
                }
            },
            count = 1,
            seconds = 0,
            device = device,
            firstRun = firstRun && kind == ResultKind.SENT,
            publicText = NoticeText.PUBLIC_RESULT,
            cancelAction = null,
            deleteAction = null,
            contentAction = IntentSpec(
                action = "me.prilevan.mobile.action.SHOW_TRANSFERS", data = null, requestCode = ShareIds.RC_RESULT_TAP, broadcast = false,
            ),
            countdownRemainingMs = null,
        )
    }
}
