/*
 * Enumerates four stages, from offered through arrived or failed; entries is built from values().
 */
package me.prilevan.mobile.host;

public enum PublicKey {
    OFFERED,
    ARRIVING,
    ARRIVED,
    FAILED;

    private static final kotlin.enums.EnumEntries<PublicKey> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<PublicKey> getEntries() {
        return entries;
    }
}
