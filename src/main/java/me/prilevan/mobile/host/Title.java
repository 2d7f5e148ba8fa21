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

    private static final y2.a_2 entries = C.k_2.q(values());

    public static y2.a_2 getEntries() {
        return entries;
    }
}
