/*
 * Enumerates two channels, each with a fixed id string that getId returns. entries is built once
 * from values().
 */
package me.prilevan.mobile.host;

public enum Chan {
    ATTENTION("prilevan-attention"),
    TRANSFERS("prilevan-transfers");

    private static final kotlin.enums.EnumEntries<Chan> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String id;

    Chan(String id) {
        this.id = id;
    }

    public static kotlin.enums.EnumEntries<Chan> getEntries() {
        return entries;
    }

    public final String getId() {
        return this.id;
    }
}
