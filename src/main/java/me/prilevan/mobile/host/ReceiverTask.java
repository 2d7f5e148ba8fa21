/*
 * Carries a waiter, a context, a receiver and a BroadcastReceiver.PendingResult to one of two
 * NotifyActionReceiver handlers. The constructor used sets the mode. Context before receiver gives
 * handleTransfer, and receiver before context gives handleReceive.
 */
package me.prilevan.mobile.host;

import android.content.BroadcastReceiver;
import android.content.Context;

public final class ReceiverTask implements Runnable {
    public final int mode;
    public final ActionState.Waiter waiter;
    public final Context context;
    public final NotifyActionReceiver receiver;
    public final BroadcastReceiver.PendingResult result;

    /**
     * Mode 0 constructor. Only the argument order tells it apart from the other one, so swapping
     * context and receiver at a call site selects the other handler.
     */
    public ReceiverTask(ActionState.Waiter waiter, Context context, NotifyActionReceiver receiver, BroadcastReceiver.PendingResult result) {
        this.mode = 0;
        this.waiter = waiter;
        this.context = context;
        this.receiver = receiver;
        this.result = result;
    }

    /**
     * Mode 1 constructor, taking the receiver before the context.
     */
    public ReceiverTask(ActionState.Waiter waiter, NotifyActionReceiver receiver, Context context, BroadcastReceiver.PendingResult result) {
        this.mode = 1;
        this.waiter = waiter;
        this.receiver = receiver;
        this.context = context;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                NotifyActionReceiver.handleTransfer(this.waiter, this.context, this.receiver, this.result);
                return;
            default:
                NotifyActionReceiver.handleReceive(this.waiter, this.context, this.receiver, this.result);
                return;
        }
    }
}
