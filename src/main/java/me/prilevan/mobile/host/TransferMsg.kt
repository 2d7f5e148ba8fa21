/*
 * Sealed messages that TransferNotifier.onPayload forwards to the core: State is a full snapshot
 * for one tref at a revision, Gone drops a tref at a revision, and More carries only counts.
 */
package me.prilevan.mobile.host

sealed class TransferMsg {
    data class State(
        val tref: String,
        val rev: Long,
        val state: TState,
        val name: String,
        val device: String,
        val size: Long,
        val permille: Int,
        val expires: Long?,
        val ops: Set<String>,
        val by: String?,
        val reason: String?,
        val handled: Boolean,
        val noService: Boolean,
    ) : TransferMsg()

    data class Gone(val tref: String, val rev: Long) : TransferMsg()

    data class More(val rev: Long, val more: Int, val need: Int) : TransferMsg()
}
