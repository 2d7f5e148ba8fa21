/*
 * Adapts a one-argument callback to three ways of completing the same Invoke, chosen by mode. A
 * Boolean completes secure, a String completes ready, and any other mode casts the result to
 * TakeResult for ShareHost.applyTake.
 */
package me.prilevan.mobile.host;

import app.tauri.plugin.Invoke;

public final class HostFunction implements kotlin.jvm.functions.Function1 {
    public final int mode;

    public final Invoke invoke;

    public HostFunction(Invoke invoke, int mode) {
        this.mode = mode;
        this.invoke = invoke;
    }

    @Override
    public final Object invoke(Object result) {
        switch (this.mode) {
            case 0:
                // Unboxing throws NullPointerException if the result is null.
                boolean allowed = (Boolean) result;
                return HostPlugin.completeSecure(this.invoke, allowed);
            case 1:
                String state = (String) result;
                return HostPlugin.completeReady(this.invoke, state);
            default:
                TakeResult res = (TakeResult) result;
                return ShareHost.applyTake(this.invoke, res);
        }
    }
}
