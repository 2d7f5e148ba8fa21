/*
 * ThreadFactory whose threads all come from ExecutorScheduler.newWorkerThread, one per call.
 */
package me.prilevan.mobile.host;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return ExecutorScheduler.newWorkerThread(r);
    }
}
