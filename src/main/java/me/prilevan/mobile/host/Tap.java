/*
 * Enumerates two tap targets, offers and transfers; entries is built from values().
 */
package me.prilevan.mobile.host;

public enum Tap {
    OFFERS,
    TRANSFERS;

    private static final y2.a_2 entries = C.k_2.q(values());

    public static y2.a_2 getEntries() {
        return entries;
    }
}
