/*
 * Enumerates the two share kinds, files and text; entries is built from values().
 */
package me.prilevan.mobile.host;

public enum ShareKind {
    FILES,
    TEXT;

    private static final y2.a_2 entries = C.k_2.q(values());

    public static y2.a_2 getEntries() {
        return entries;
    }
}
