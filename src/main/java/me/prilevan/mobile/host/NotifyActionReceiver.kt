/*
 * Receives the notifications' broadcasts. A direct transfer action (accept, pause, resume, cancel)
 * is queued for the page's action poll; the receiver then waits off the main thread for the
 * page's answer and shows the toast NotifyRules picks for it. A dismissed transfer notification is
 * reported to TransferNotifier, and a share notice's cancel or dismiss action goes to the share
 * inbox, a cancel with the toast its CancelToast names.
 */
package me.prilevan.mobile.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import me.prilevan.mobile.R

class NotifyActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    val tref = intent.getStringExtra(TransferNotifier.EXTRA_TREF)
    when (action) {
      TransferNotifier.ACTION_DISMISSED ->
        if (tref != null) TransferNotifier.dismissed(tref) else TransferNotifier.summaryDismissed()
      ShareIds.ACTION_CANCEL -> ShareIds.idOf(intent.dataString, "cancel")?.let { id ->
        toast(context, when (ShareHost.inbox(context).cancel(id)) {
          CancelToast.NONE -> null
          CancelToast.ALREADY_SENT -> R.string.share_toast_already_sent
          CancelToast.COULD_NOT_CONFIRM -> R.string.share_toast_could_not_confirm
          CancelToast.NOTHING_SENT -> R.string.share_toast_nothing_sent
        })
      }
      ShareIds.ACTION_DISMISS -> ShareIds.idOf(intent.dataString, "dismiss")?.let { ShareHost.inbox(context).dismiss(it) }
      else -> {
        val op = DirectActions.OP_OF_ACTION[action] ?: return
        if (tref == null || !TransferIds.validTref(tref)) return
        val waiter = NotifyActions.INSTANCE.state.pushTransfer(DirectActions.word(op), tref)
        if (waiter == null) {
          // Nothing is polling, so nobody can carry the action out.
          showTransferToast(context, null)
          return
        }
        NotifyActions.INSTANCE.poll.wake()
        Thread(ReceiverTask(waiter, context.applicationContext, this, goAsync())).start()
      }
    }
  }

  companion object {
    /** How long a direct action waits for the page's answer. */
    const val ANSWER_WAIT_MS = 8_000L

    /** Waits for the page's answer to a transfer action, shows its toast and releases the broadcast. */
    @JvmStatic
    fun handleTransfer(waiter: ActionState.Waiter, context: Context, receiver: NotifyActionReceiver, result: PendingResult) {
      try {
        showTransferToast(context, waiter.await(ANSWER_WAIT_MS))
      } finally {
        NotifyActions.INSTANCE.state.release(waiter.id)
        result.finish()
      }
    }

    /** Waits for the page's answer to a queued copy and releases the broadcast; a copy shows no toast. */
    @JvmStatic
    fun handleReceive(waiter: ActionState.Waiter, context: Context, receiver: NotifyActionReceiver, result: PendingResult) {
      try {
        waiter.await(ANSWER_WAIT_MS)
      } finally {
        NotifyActions.INSTANCE.state.release(waiter.id)
        result.finish()
      }
    }

    private fun showTransferToast(context: Context, answer: String?) = toast(context, when (NotifyRules.transferToast(answer)) {
      NotifyRules.TransferToast.NONE -> null
      NotifyRules.TransferToast.GONE -> R.string.notify_toast_gone
      NotifyRules.TransferToast.REFUSED -> R.string.notify_toast_refused
      NotifyRules.TransferToast.UNCONFIRMED -> R.string.notify_toast_unconfirmed
    })

    private fun toast(context: Context, text: Int?) {
      text ?: return
      Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    }
  }
}
