/*
 * Lists every side effect a share event can call for, each as a small value holding the ids,
 * tickets, files or callbacks it needs. Deciding code returns these, and the caller carries them
 * out, so the decision itself stays free of Android calls.
 */
package me.prilevan.mobile.host

// The side effects decided for a share event; the caller carries them out.
sealed class ShareAction {
  /**
   * The hook may be null, and the outcome is passed along with it.
   */
  class Hook(val hook: ShareHook?, val outcome: ActivityOutcome) : ShareAction()

  class SignalShare(val info: ShareArrived) : ShareAction()

  class SignalSheetText(val id: String) : ShareAction()

  class SignalCopy(val id: String, val ready: Boolean, val reason: String?) : ShareAction()

  class SignalEnded(val id: String, val state: ShareState) : ShareAction()

  class PostPreparing(
    val id: String,
    val device: String?,
    val first: Boolean,
    val epoch: Int,
  ) : ShareAction()

  class GuardedClose(val ticket: CopyTicket) : ShareAction()

  class CancelNotice(val id: String) : ShareAction()
  class AbortCopy(val ticket: CopyTicket) : ShareAction()

  class PostResult(
    val kind: ResultKind,
    val reason: String?,
    val device: String?,
    val first: Boolean,
  ) : ShareAction()

  class Complete(val cb: Callback, val result: TakeResult) : ShareAction()

  /**
   * Carries the share id along with the staging directories to delete.
   */
  class DeleteStaging(val id: String, val dirs: List<String>) : ShareAction()

  class CloseFiles(val files: List<OpenedFile>) : ShareAction()

  class CancelIntents(val id: String) : ShareAction()

  class MarkFirstRunSeen(val id: String) : ShareAction()
}

/** What a Complete action hands its take result to. */
typealias Callback = (TakeResult) -> Unit
