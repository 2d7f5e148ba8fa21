/*
 * Opens shared files inside a Runnable and hands them to a ShareInbox under one id. If the inbox
 * accepts the opened list, a follow-up task is posted to the activity's handler; otherwise each
 * file is closed here. workerFinished runs in every case.
 */
package me.prilevan.mobile;

import app.dispatch.SupportReportTask;

import android.content.Context;

import java.util.List;

import me.prilevan.mobile.host.OpenedFile;
import me.prilevan.mobile.host.ShareHost;
import me.prilevan.mobile.host.ShareInbox;

public final class ShareWorker implements Runnable {
    public final Context context;
    public final List files;
    public final ShareInbox inbox;
    public final String id;
    public final ShareActivity activity;

    public ShareWorker(Context context, List files, ShareInbox inbox, String id, ShareActivity activity) {
        this.context = context;
        this.files = files;
        this.inbox = inbox;
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            try {
                List<OpenedFile> opened = ShareHost.INSTANCE.openAll(context, files);
                // A null list is reported as a failure, and there is nothing to close.
                if (opened == null) {
                    inbox.workerFailed(id);
                    return;
                }
                // True means the inbox now holds the list, so this code must not close it. The
                // follow-up task runs on the handler's thread, not this one.
                if (inbox.workerReady(id, opened)) {
                    activity.handler.post(new SupportReportTask(inbox, id, activity, 8));
                    return;
                }
                // The inbox did not take the files, so release them here.
                for (OpenedFile f : opened) {
                    try {
                        // A failure closing one file is ignored, so the remaining files still get
                        // closed.
                        f.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            } catch (RuntimeException e) {
                inbox.workerFailed(id);
            }
        } finally {
            // Sits in finally, so the inbox hears that this worker ended even after the early
            // returns or a failure.
            inbox.workerFinished();
        }
    }
}
