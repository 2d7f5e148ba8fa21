/*
 * Enumerates seven transfer titles, from offered through finished or failed; entries is built once
 * from values().
 */
package me.prilevan.mobile.host;

public enum Title {
    OFFERED,
    RECEIVING,
    WAITING,
    PAUSED,
    VERIFYING,
    FINISHED,
    FAILED;

    private static final kotlin.enums.EnumEntries<Title> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<Title> getEntries() {
        return entries;
    }
}
