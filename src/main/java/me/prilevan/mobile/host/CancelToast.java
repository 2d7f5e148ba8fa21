/*
 * Enumerates four cancel results, including NONE; entries is built once from values().
 */
package me.prilevan.mobile.host;

public enum CancelToast {
    NONE,
    ALREADY_SENT,
    COULD_NOT_CONFIRM,
    NOTHING_SENT;

    private static final y2.a_2 entries = C.k_2.q(values());

    public static y2.a_2 getEntries() {
        return entries;
    }
}
