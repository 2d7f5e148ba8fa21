/*
 * Enumerates two tap targets, offers and transfers; entries is built from values().
 */
package me.prilevan.mobile.host;

public enum Tap {
    OFFERS,
    TRANSFERS;

    private static final kotlin.enums.EnumEntries<Tap> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<Tap> getEntries() {
        return entries;
    }
}
