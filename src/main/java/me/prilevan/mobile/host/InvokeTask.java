/*
 * Packs a kind code, a target and an argument into one Runnable, so several deferred calls share
 * one class. run casts target and arg to the types that kind expects. Kinds 0 to 7 are fixed, and
 * any other kind goes to SharePoll.expireLater.
 */
package me.prilevan.mobile.host;

import app.tauri.plugin.Invoke;

// Runs one of several plugin callbacks, chosen by kind.
public final class InvokeTask implements Runnable {
    public final int kind;

    public final Object target;
    public final Object arg;

    public InvokeTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Shortcut for kind 3. It takes the invoke before the plugin, the reverse of the general
     * constructor's target-then-arg order.
     */
    public InvokeTask(Invoke invoke, HostPlugin plugin) {
        this.kind = 3;
        this.arg = invoke;
        this.target = plugin;
    }

    @Override
    public final void run() {
        // A kind paired with the wrong target or arg types throws ClassCastException when the task
        // runs, not when it is built.
        switch (this.kind) {
            case 0:
                ActionPoll.runExpiry((ActionPoll) this.target, (Invoke) this.arg);
                return;
            case 1:
                DiscoveryPlugin.forwardNetworkNext((DiscoveryPlugin) this.target, (Invoke) this.arg);
                return;
            case 2:
                EventPoll.expireTimeout((EventPoll) this.target, (Invoke) this.arg);
                return;
            case 3:
                // This is the only case that passes the Invoke before its target.
                HostPlugin.runLifecycleNext((Invoke) this.arg, (HostPlugin) this.target);
                return;
            case 4:
                ScanPlugin.runScanStop((ScanPlugin) this.target, (Invoke) this.arg);
                return;
            case 5:
                ScanPlugin.startPreviewFor((ScanPlugin) this.target, (ScanRect) this.arg);
                return;
            case 6:
                ScanPlugin.finishWithLink((ScanPlugin) this.target, (String) this.arg);
                return;
            case 7:
                // Here target is a ShareAction and arg is a StatePaths, not an Invoke.
                ShareHost.deleteStagingDirs((ShareAction) this.target, (StatePaths) this.arg);
                return;
            default:
                SharePoll.expireLater((SharePoll) this.target, (Invoke) this.arg);
                return;
        }
    }
}
