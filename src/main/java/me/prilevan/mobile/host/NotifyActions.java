/*
 * Holds one ActionState and one ActionPoll as a singleton, both created when the class loads.
 */
package me.prilevan.mobile.host;

import android.os.SystemClock;

public final class NotifyActions {

    public static final NotifyActions INSTANCE = new NotifyActions();

    private NotifyActions() {
    }

    /**
     * SupplierDispatch(3) calls elapsedRealtime below, which reads SystemClock's elapsed time
     * since boot.
     */
    private static final ActionState state = new ActionState(new SupplierDispatch(3));

    /**
     * Must stay after state: static initializers run in text order, so moving this line up would
     * hand ActionPoll a null state.
     */
    private static final ActionPoll poll = new ActionPoll(state, 25_000L);

    public final ActionState getState() {
        return state;
    }

    public final ActionPoll getPoll() {
        return poll;
    }

    public static long elapsedRealtime() {
        return stateClock();
    }

    private static final long stateClock() {
        return SystemClock.elapsedRealtime();
    }
}
