/*
 * Enumerates the notice texts for sending, preparing, each result, busy or unreachable states,
 * disabled features, size limits and public sends.
 */
package me.prilevan.mobile.host;

public enum NoticeText {
    SENDING_FILE,
    SENDING_TEXT,
    PREPARING,
    SENT,
    CANCELLED,
    NOT_SENT,
    UNCONFIRMED,
    FAILED,
    BUSY,
    UNREACHABLE,
    TEXT_OFF,
    CLIPBOARD_OFF,
    TOO_LARGE,
    TOO_LARGE_SHEET,
    UNREADABLE,
    NO_FIT,
    PUBLIC_SENDING,
    PUBLIC_RESULT;

    private static final kotlin.enums.EnumEntries<NoticeText> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<NoticeText> getEntries() {
        return entries;
    }
}
