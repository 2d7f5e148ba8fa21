/*
 * Tauri invoke argument holding one long, since, with a plain getter and setter.
 */
package me.prilevan.mobile.host;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class NetworkNextArgs {
    private long since;

    public final long getSince() {
        return this.since;
    }

    public final void setSince(long since) {
        this.since = since;
    }
}
