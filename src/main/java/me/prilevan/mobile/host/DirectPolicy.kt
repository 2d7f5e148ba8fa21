/*
 * Holds one SDK level and two flags so callers can ask for buttons with only the peer's advertised
 * ops.
 */
package me.prilevan.mobile.host

/**
 * A policy for direct transfers: the [DirectActions] decisions with the SDK level and the
 * rule flags held as plain data.
 */
class DirectPolicy(val sdkInt: Int, val accept: Boolean, val controls: Boolean) {
    /** The buttons for a transfer to a peer advertising [ops]. */
    fun buttons(ops: Set<String>): List<TransferIds.Op> = DirectActions.buttons(ops, sdkInt, accept, controls)

    /**
     * With NONE, ops {"review","save"} give [REVIEW], since SAVE needs SDK 31.
     */
    companion object {
        /** SDK level 0 with both flags off: of all ops only REVIEW can pass */
        val NONE = DirectPolicy(0, accept = false, controls = false)
    }
}
