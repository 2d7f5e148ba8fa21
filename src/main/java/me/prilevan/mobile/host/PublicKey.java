/*
 * Enumerates four stages, from offered through arrived or failed; entries is built from values().
 */
package me.prilevan.mobile.host;

public enum PublicKey {
    OFFERED,
    ARRIVING,
    ARRIVED,
    FAILED;

    private static final y2.a_2 entries = C.k_2.q(values());

    public static y2.a_2 getEntries() {
        return entries;
    }
}
