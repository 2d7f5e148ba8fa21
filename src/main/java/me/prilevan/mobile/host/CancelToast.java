/*
 * Enumerates four cancel results, including NONE; entries is built once from values().
 */
package me.prilevan.mobile.host;

public enum CancelToast {
    NONE,
    ALREADY_SENT,
    COULD_NOT_CONFIRM,
    NOTHING_SENT;

    private static final kotlin.enums.EnumEntries<CancelToast> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<CancelToast> getEntries() {
        return entries;
    }
}
