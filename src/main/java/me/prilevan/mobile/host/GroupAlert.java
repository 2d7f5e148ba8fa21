package me.prilevan.mobile.host;

public enum GroupAlert {
    ALL,
    SUMMARY,
    CHILDREN;

    private static final y2.a_2 entries = C.k_2.q(values());

    public static y2.a_2 getEntries() {
        return entries;
    }
}
