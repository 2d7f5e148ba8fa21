/*
 * Enumerates eight result kinds, from SENT to TOO_LARGE_SHEET; entries is built once from
 * values().
 */
package me.prilevan.mobile.host;

public enum ResultKind {
    SENT,
    CANCELLED,
    NOT_SENT,
    UNCONFIRMED,
    FAILED,
    ERROR,
    BUSY,
    TOO_LARGE_SHEET;

    private static final y2.a_2 entries = C.k_2.q(values());

    public static y2.a_2 getEntries() {
        return entries;
    }
}
