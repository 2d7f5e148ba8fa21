/*
 * Lists the states a transfer passes through, each with the word native code uses for it, and
 * groups them as ongoing or terminal. WAITING and PAUSED are neither, and GONE is not terminal.
 */
package me.prilevan.mobile.host

/** Transfer states, each with the word native uses for it. */
enum class TState(val word: String) {
    OFFERED("offered"),
    RECEIVING("receiving"), WAITING("waiting"), PAUSED("paused"),
    VERIFYING("verifying"), FINISHED("finished"), FAILED("failed"),
    GONE("gone");

    /** Whether work on the transfer is in progress. */
    val ongoing get() = this == RECEIVING || this == VERIFYING
    /** Whether the transfer reached its final outcome. */
    val terminal get() = this == FINISHED || this == FAILED

    companion object {
        /** The state for a word, or null for a word this build does not know. */
        fun of(s: Any?): TState? = entries.firstOrNull { it.word == s }
    }
}
