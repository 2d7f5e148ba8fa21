/*
 * Decides which transfer ops a peer may be offered. buttons walks ORDER and keeps each op whose
 * lowercase word the peer advertises, then gates it: REVIEW always passes, SAVE is gated by SDK
 * level only, and the rest by SDK level and the accept or controls flag. ACTIONS and OP_OF_ACTION
 * map ops to action strings and back, and opOfWord turns a word into one of those mapped ops.
 */
package me.prilevan.mobile.host

/**
 * The pure decision of whether a transfer may carry our actions and which buttons it has,
 * kept free of Android types so it can be tested on the JVM.
 */
object DirectActions {
    // below this SDK level no action op and no SAVE is allowed
    const val MIN_SDK = 31

    // default for whether ACCEPT may be offered
    val ACCEPT = true

    // default for whether PAUSE, RESUME and CANCEL may be offered
    val CONTROLS = true

    // action string for each op
    val ACTIONS: Map<TransferIds.Op, String> = mapOf(
        TransferIds.Op.ACCEPT to "me.prilevan.mobile.action.ACCEPT",
        TransferIds.Op.PAUSE to "me.prilevan.mobile.action.PAUSE",
        TransferIds.Op.RESUME to "me.prilevan.mobile.action.RESUME",
        TransferIds.Op.CANCEL to "me.prilevan.mobile.action.CANCEL",
    )

    // reverse of ACTIONS: op for each action string
    val OP_OF_ACTION: Map<String, TransferIds.Op> = ACTIONS.entries.associate { (k, v) -> v to k }

    /** True when [op] may appear on a direct transfer to a peer at [sdkInt]. */
    fun allowed(
        op: TransferIds.Op,
        sdkInt: Int,
        accept: Boolean = ACCEPT,
        controls: Boolean = CONTROLS,
    ): Boolean = when {
        // The SDK check comes first, so at SDK 30 even ACCEPT with accept true is refused.
        sdkInt < MIN_SDK -> false
        op == TransferIds.Op.ACCEPT -> accept
        // The three controls share one flag; REVIEW and SAVE fall to the else branch, so buttons
        // checks them itself.
        op == TransferIds.Op.PAUSE || op == TransferIds.Op.RESUME || op == TransferIds.Op.CANCEL -> controls
        else -> false  // any other op is never allowed here
    }

    // order in which buttons are returned
    private val ORDER = listOf(
        TransferIds.Op.ACCEPT,
        TransferIds.Op.REVIEW,
        TransferIds.Op.PAUSE,
        TransferIds.Op.RESUME,
        TransferIds.Op.CANCEL,
        TransferIds.Op.SAVE,
    )

    /**
     * The buttons for a transfer to a peer advertising [ops], in [ORDER], filtered by [sdkInt]
     * and the rule flags: REVIEW always passes, SAVE passes when [saveAllowed], the rest as
     * [allowed] decides.
     */
    fun buttons(
        ops: Set<String>,
        sdkInt: Int,
        accept: Boolean = ACCEPT,
        controls: Boolean = CONTROLS,
    ): List<TransferIds.Op> = ORDER.filter { op ->
        word(op) in ops && when (op) {
            // REVIEW ignores the SDK level, so ops {"review","pause"} at SDK 0 give [REVIEW].
            TransferIds.Op.REVIEW -> true
            // SAVE ignores both flags: at SDK 31 with both off, {"save","accept"} gives [SAVE].
            TransferIds.Op.SAVE -> saveAllowed(sdkInt)
            else -> allowed(op, sdkInt, accept, controls)
        }
    }

    /** SAVE is allowed only at [MIN_SDK] and above. */
    fun saveAllowed(sdkInt: Int): Boolean = sdkInt >= MIN_SDK

    /** [op]'s word: its name in lowercase. */
    fun word(op: TransferIds.Op): String = op.name.lowercase()

    /** The op among the keys of [ACTIONS] whose word is [word], or null. */
    fun opOfWord(word: String?): TransferIds.Op? = ACTIONS.keys.firstOrNull { DirectActions.word(it) == word }
}
