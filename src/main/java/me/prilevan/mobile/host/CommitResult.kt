package me.prilevan.mobile.host

/**
 * Outcomes of a commit attempt. Early carries the milliseconds remaining.
 */
sealed class CommitResult {
    object Won : CommitResult()

    object NotSent : CommitResult()

    object Preparing : CommitResult()

    class Early(val remainingMs: Long) : CommitResult()

    /** Carries the terminal [ShareState] the session reached. */
    class Terminal(val state: ShareState) : CommitResult()
}
