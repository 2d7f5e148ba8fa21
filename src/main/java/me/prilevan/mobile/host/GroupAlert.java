package me.prilevan.mobile.host;

public enum GroupAlert {
    ALL,
    SUMMARY,
    CHILDREN;

    private static final kotlin.enums.EnumEntries<GroupAlert> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<GroupAlert> getEntries() {
        return entries;
    }
}
