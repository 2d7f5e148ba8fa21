/*
 * Enumerates the two share kinds, files and text; entries is built from values().
 */
package me.prilevan.mobile.host;

public enum ShareKind {
    FILES,
    TEXT;

    private static final kotlin.enums.EnumEntries<ShareKind> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<ShareKind> getEntries() {
        return entries;
    }
}
