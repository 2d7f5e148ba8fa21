/*
 * Lists status-text keys for a transfer's lifecycle, and failed maps a failure reason string onto
 * one of the FAILED_ keys.
 */
package me.prilevan.mobile.host

/**
 * Keys for a transfer's status text.
 */
enum class BodyKey {
    OFFERED,
    RECEIVING,
    WAITING,
    PAUSED_YOU,
    PAUSED_OTHER,
    PAUSED_SPACE,
    VERIFYING,
    FINISHED,
    FAILED_REFUSED,
    FAILED_SPACE,
    FAILED_LIMIT,
    FAILED_CHANGED,
    FAILED_EXPIRED,
    FAILED_DAMAGED,
    FAILED_PROTOCOL,
    FAILED_STORAGE,
    FAILED_UNTRUSTED,
    FAILED_TIMEOUT,
    FAILED_OTHER,
    ;

    /**
     * Matching is exact and case-sensitive, so "Space" or an empty string gives FAILED_OTHER;
     * failed never returns a non-failure key.
     */
    companion object {
        /** Maps a failure reason to its key; null or unknown gives [FAILED_OTHER]. */
        fun failed(fkey: String?): BodyKey = when (fkey) {
            "refused" -> FAILED_REFUSED
            "space" -> FAILED_SPACE
            "limit" -> FAILED_LIMIT
            "changed" -> FAILED_CHANGED
            "expired" -> FAILED_EXPIRED
            "damaged" -> FAILED_DAMAGED
            "protocol" -> FAILED_PROTOCOL
            "storage" -> FAILED_STORAGE
            "untrusted" -> FAILED_UNTRUSTED
            "timeout" -> FAILED_TIMEOUT
            else -> FAILED_OTHER
        }
    }
}
