/*
 * Tauri invoke argument carrying one boolean, on, with a plain getter and setter.
 */
package me.prilevan.mobile.host;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class TorchArgs {
    private boolean on;

    public final boolean getOn() {
        return this.on;
    }

    public final void setOn(boolean on) {
        this.on = on;
    }
}
