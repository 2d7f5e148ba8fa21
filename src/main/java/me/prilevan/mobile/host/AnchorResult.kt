package me.prilevan.mobile.host

/**
 * The outcome of an anchor attempt.
 */
sealed class AnchorResult {
    /** The anchor was placed; [remainingMs] is the time it has left. */
    class Anchored(val remainingMs: Long) : AnchorResult()

    /** The anchor was lost. */
    object Lost : AnchorResult()

    /** Posting failed. */
    object PostFailed : AnchorResult()
}
