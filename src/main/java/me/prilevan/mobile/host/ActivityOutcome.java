/*
 * Enumerates four activity outcomes; entries is built once from values() when the class loads.
 */
package me.prilevan.mobile.host;

public enum ActivityOutcome {
    INSTANT_TEXT,
    INSTANT_FILES,
    SHEET,
    FINISH;

    private static final y2.a_2 entries = C.k_2.q(values());

    public static y2.a_2 getEntries() {
        return entries;
    }
}
