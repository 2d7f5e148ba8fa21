/*
 * Maps permission inputs to one of four state words. getWORDS returns the four words as a fixed
 * list.
 */
package me.prilevan.mobile.host;

import java.util.List;

public final class NotifyAccess {

    private NotifyAccess() {
    }

    public final String decide(int sdk, boolean granted, boolean asked, boolean rationale) {
        // The order of these checks matters, since an SDK below 33 wins even when granted is true.
        // For example, sdk 34, not granted, asked and no rationale gives blocked; adding a
        // rationale, or never having asked, gives canAsk.
        if (sdk < MIN_SDK) {
            return UNSUPPORTED;
        }
        if (granted) {
            return GRANTED;
        }
        if (!asked) {
            return CAN_ASK;
        }
        return rationale ? CAN_ASK : BLOCKED;
    }

    public final List<String> getWORDS() {
        return WORDS;
    }

    public static final String UNSUPPORTED = "unsupported";
    public static final String GRANTED = "granted";
    public static final String CAN_ASK = "canAsk";
    public static final String BLOCKED = "blocked";
    public static final NotifyAccess INSTANCE = new NotifyAccess();

    private static final List<String> WORDS = kotlin.collections.CollectionsKt.listOf(new String[]{"unsupported", "granted", "canAsk", "blocked"});
    public static final int MIN_SDK = 33;
}
