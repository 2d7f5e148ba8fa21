/*
 * Tracks three independent reasons for running the service and turns each change into an Effect
 * for the caller. Each setter records whether the service was wanted and whether its flag changed.
 * effect() then returns START or STOP when "wanted" flips, REFRESH when only the mix of reasons
 * changed, and NONE otherwise. The transfer also carries a timeout latch that blocks turning it
 * back on until a reset.
 */
package me.prilevan.mobile.host

// Keeps the reasons the service is wanted for: the standing sync, pairing and the
// transfer. The service is wanted while any of them holds.
//
// This only tracks reasons; the caller acts on the returned Effect.
class ServiceReasons {
  enum class Reason { STANDING, PAIRING, TRANSFER }
  enum class Text { STANDING, PAIRING, TRANSFER }
  enum class Effect { NONE, START, STOP, REFRESH }

  // `word` is the string sent back to the frontend.
  enum class TransferAnswer(val word: String) {
    ON("on"), OFF("off"), REFUSED("refused"), TIMED_OUT("timedOut"),
  }

  data class TransferChange(val effect: Effect, val answer: TransferAnswer)

  var standing = false
    private set
  var pairing = false
    private set
  var transfer = false
    private set
  // Set when a timeout hits during a transfer; turning the transfer on is refused
  // until a reset clears it.
  var transferTimedOut = false
    private set

  /**
   * Example: with standing on, setPairing(true) gives was=true, changed=true, wanted=true, which
   * is REFRESH. With only standing on, setStanding(false) gives STOP.
   */
  private fun effect(wasWanted: Boolean, changed: Boolean) = when {
    !wasWanted && wanted -> Effect.START
    wasWanted && !wanted -> Effect.STOP
    changed -> Effect.REFRESH
    else -> Effect.NONE
  }

  // Drops every reason; the timeout flag is kept.
  fun clear() {
    standing = false; pairing = false; transfer = false
  }

  val wanted get() = standing || pairing || transfer

  /**
   * Only the standing reason offers the user a stop.
   */
  val showStop get() = standing

  /**
   * Priority order: standing wins over pairing, and pairing wins over transfer.
   */
  val text: Text get() = when {
    standing -> Text.STANDING
    pairing -> Text.PAIRING
    transfer -> Text.TRANSFER
    else -> Text.STANDING  // nothing is wanted
  }

  // Drops a reason without reporting an effect.
  fun refuse(reason: Reason) {
    // "wanted" can turn false here with no STOP returned, so the caller must handle the service
    // itself.
    when (reason) {
      Reason.STANDING -> standing = false
      Reason.PAIRING -> pairing = false
      Reason.TRANSFER -> transfer = false
    }
  }

  // Returns what the change means for the service.
  fun setPairing(on: Boolean): Effect {
    val was = wanted; val changed = pairing != on; pairing = on
    return effect(was, changed)
  }

  fun setStanding(on: Boolean): Effect {
    val was = wanted; val changed = standing != on; standing = on
    return effect(was, changed)
  }

  // Applies only while `visible`; `reset` clears an earlier timeout.
  fun setTransfer(on: Boolean, reset: Boolean, visible: Boolean): TransferChange {
    // When not visible, the result is always OFF and nothing changes, not even the reset.
    if (!visible) return TransferChange(Effect.NONE, TransferAnswer.OFF)
    if (reset) transferTimedOut = false
    // Example: after timedOut() during a transfer, setTransfer(true, false, true) gives TIMED_OUT.
    // With reset=true, the latch is cleared first, so the same call gives ON.
    if (on && transferTimedOut)
      return TransferChange(Effect.NONE, TransferAnswer.TIMED_OUT)
    val was = wanted; val changed = transfer != on; transfer = on
    return TransferChange(
      effect(was, changed),
      if (on) TransferAnswer.ON else TransferAnswer.OFF,
    )
  }

  // Clears every reason, remembering a running transfer as timed out. Returns whether
  // the standing reason was held.
  fun timedOut(): Boolean {
    val wasStanding = standing
    // Checked before clear(), which drops the transfer flag.
    if (transfer) transferTimedOut = true
    clear()
    return wasStanding
  }
}
