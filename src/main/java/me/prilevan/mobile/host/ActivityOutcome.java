/*
 * Enumerates four activity outcomes; entries is built once from values() when the class loads.
 */
package me.prilevan.mobile.host;

public enum ActivityOutcome {
    INSTANT_TEXT,
    INSTANT_FILES,
    SHEET,
    FINISH;

    private static final kotlin.enums.EnumEntries<ActivityOutcome> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<ActivityOutcome> getEntries() {
        return entries;
    }
}
