/*
 * Coordinates the one private copy at a time: text written to the clipboard under an invitation
 * handle. While it is pending, the page may not read it back. It is cleared from the clipboard
 * when its lifetime runs out, when its invitation ends, or on a later resume or tick once it is
 * overdue, but only while the clipboard still holds that copy: another write supersedes it, and
 * then the clipboard is left alone. All state is guarded by the instance's monitor.
 */
package me.prilevan.mobile.host

class PrivateClip(
  private val clock: () -> Long,
  private val scheduler: Scheduler,
  private val clipboard: ClipboardAccess,
) {
  /**
   * One private copy: its handle and text, when it is due, the clipboard's description of it right
   * after the write (null if that could not be read) and the cancel of its timer.
   */
  class Pending(val handle: String, val text: String, val dueAt: Long, val clip: Peek.Clip?) {
    var cancelTimer: (() -> Unit)? = null
  }

  private var pending: Pending? = null

  /**
   * Writes [text] as the private copy of [handle], replacing any earlier one. The write waits for
   * the main thread, so it runs outside the lock that the main thread's resume takes.
   */
  fun copy(handle: String, text: String): Boolean {
    synchronized(this) { pending?.let { forget(it) } }
    if (!clipboard.write(LABEL, text)) return false
    val p = Pending(handle, text, clock() + LIFETIME_MS, clipboard.peek() as? Peek.Clip)
    synchronized(this) {
      p.cancelTimer = scheduler.schedule(LIFETIME_MS) { onTimerFired(this, p) }
      pending = p
    }
    return true
  }

  /** Whether [text], read from the clipboard, is the pending private copy. */
  @Synchronized
  fun isPending(text: String): Boolean = pending?.text == text

  /** The app wrote the clipboard itself: the private copy is superseded and left there. */
  @Synchronized
  fun otherWrite() {
    pending?.let { forget(it) }
  }

  /** The invitation behind [handle] ended: its copy goes now. */
  @Synchronized
  fun invitationEnded(handle: String) {
    pending?.takeIf { it.handle == handle }?.let { clearIfHeld(it) }
  }

  /** The app came to the foreground; an overdue copy that the timer could not clear goes now. */
  fun resumed() = tick()

  /** Clears the copy once it is overdue. */
  @Synchronized
  fun tick() {
    pending?.takeIf { clock() >= it.dueAt }?.let { clearIfHeld(it) }
  }

  /** Clears [p] if the clipboard still holds it; forgets it either way. Returns whether it cleared. */
  private fun clearIfHeld(p: Pending): Boolean {
    forget(p)
    return held(p) && clipboard.clear()
  }

  /**
   * The clipboard holds [p] while its description is the one seen right after the write and its
   * text, where it can be read, is still the copy.
   */
  private fun held(p: Pending): Boolean {
    val now = clipboard.peek()
    if (now !is Peek.Clip || (p.clip != null && now != p.clip)) return false
    return when (val read = clipboard.readText()) {
      is TextRead.Text -> read.text == p.text
      TextRead.Denied -> p.clip != null
      else -> false
    }
  }

  private fun forget(p: Pending) {
    p.cancelTimer?.invoke()
    if (pending === p) pending = null
  }

  companion object {
    /** How long a private copy may stay on the clipboard. */
    const val LIFETIME_MS = 60_000L

    private const val LABEL = "prilevan"

    /** The lifetime of [p] ran out: clears it unless it was replaced in the meantime. */
    @JvmStatic
    fun onTimerFired(clip: PrivateClip, p: Pending): Boolean = synchronized(clip) {
      clip.pending === p && clip.clearIfHeld(p)
    }
  }
}
