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

    private static final kotlin.enums.EnumEntries<ResultKind> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<ResultKind> getEntries() {
        return entries;
    }
}
