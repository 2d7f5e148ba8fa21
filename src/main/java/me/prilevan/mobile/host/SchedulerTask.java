/*
 * Runs a stored callback through one of two static helpers chosen by mode: 0 goes to
 * ExecutorScheduler.runQuietly, and any other value goes to ShareHost.runTask.
 */
package me.prilevan.mobile.host;

public final class SchedulerTask implements Runnable {
    public final int mode;
    public final kotlin.jvm.functions.Function0 callback;

    public SchedulerTask(kotlin.jvm.functions.Function0 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ExecutorScheduler.runQuietly(this.callback);
                return;
            default:
                ShareHost.runTask(this.callback);
                return;
        }
    }
}
