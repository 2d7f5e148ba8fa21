/*
 * Enumerates two channels, each with a fixed id string that getId returns. entries is built once
 * from values().
 */
package me.prilevan.mobile.host;

public enum Chan {
    ATTENTION("prilevan-attention"),
    TRANSFERS("prilevan-transfers");

    private static final y2.a_2 entries = C.k_2.q(values());
    private final String id;

    Chan(String str) {
        this.id = str;
    }

    public static y2.a_2 getEntries() {
        return entries;
    }

    public final String getId() {
        return this.id;
    }
}
