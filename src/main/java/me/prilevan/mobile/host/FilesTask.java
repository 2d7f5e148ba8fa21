/*
 * Defers one of two FilesPlugin launches that take an Intent and an Invoke: mode 0 opens for a
 * target, and any other mode exports.
 */
package me.prilevan.mobile.host;

import android.content.Intent;

import app.tauri.plugin.Invoke;

public final class FilesTask implements Runnable {
    public final int mode;
    public final FilesPlugin plugin;
    public final Intent intent;
    public final Invoke invoke;

    public FilesTask(FilesPlugin plugin, Intent intent, Invoke invoke, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.intent = intent;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        // All the fields are final, so whichever thread runs this task sees the values set in the
        // constructor.
        switch (this.mode) {
            case 0:
                FilesPlugin.launchOpenForTarget(this.plugin, this.intent, this.invoke);
                return;
            default:
                FilesPlugin.launchExport(this.plugin, this.intent, this.invoke);
                return;
        }
    }
}
