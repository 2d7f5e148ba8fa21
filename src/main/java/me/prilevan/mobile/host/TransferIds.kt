/*
 * Keeps transfer notification ids and PendingIntent request codes in separate fixed ranges, and
 * checks transfer references.
 */
package me.prilevan.mobile.host

/** Notification ids and PendingIntent request codes for transfer
 * notifications, and validation of transfer references. */
object TransferIds {
    /** A transfer reference: 32 lowercase hex digits. */
    private val TREF = Regex("^[0-9a-f]{32}$")
    /**
     * Null fails, and so does any string that is not exactly 32 lowercase hex digits.
     */
    fun validTref(s: String?) = s != null && TREF.matches(s)

    /** Per-transfer notification slots; a slot's id is ID_BASE + index. */
    const val SLOTS = 8
    const val ID_BASE = 1000
    /** Id of the summary notification. */
    const val ID_SUMMARY = 4
    /** Id of the notice notification. */
    const val ID_NOTICE = 5
    /** Largest generation a request code can carry. */
    const val GENERATION_MAX = 0xFF_FFFF

    /** Request codes: RC_BASE + generation * SLOTS + the op's code. */
    const val RC_BASE = 0x10_000_000
    /**
     * These fixed codes lie below RC_BASE, so they never collide with generated codes, the
     * smallest of which is RC_BASE + SLOTS.
     */
    const val RC_SUMMARY_TAP = 0x0F00_0001
    const val RC_SUMMARY_DELETE = 0x0F00_0002
    const val RC_NOTICE_TAP = 0x0F00_0003
    /**
     * Op codes 0 to 7 fit inside one generation's block of SLOTS codes, so the blocks of different
     * generations never overlap.
     */
    enum class Op(val code: Int) {
        CONTENT(0), ACCEPT(1), REVIEW(2), PAUSE(3), RESUME(4), CANCEL(5), SAVE(6), DISMISSED(7)
    }
    fun requestCode(index: Int, op: Op): Int {
        // Generations 1..GENERATION_MAX keep every request code a positive Int.
        require(index in 1..GENERATION_MAX)
        // Example: generation 1 with ACCEPT gives 0x10000000 + 8 + 1 = 0x10000009. The largest,
        // GENERATION_MAX with DISMISSED, gives 0x17FFFFFF.
        return RC_BASE + index * SLOTS + op.code
    }
    fun notificationId(index: Int): Int = ID_BASE + index

    /** A generation seed from a time in milliseconds. */
    fun seed(posted: Long): Int = (posted / 1000 % 0x800000 + 1).toInt()
    /** Every notification id used for transfers. */
    val OWN_IDS = (ID_BASE until ID_BASE + SLOTS).toSet() + ID_SUMMARY + ID_NOTICE
}
