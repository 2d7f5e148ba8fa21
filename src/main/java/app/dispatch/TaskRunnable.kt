/*
 * Runs one of two small jobs, chosen by the integer kind, on the target and argument captured at
 * construction. Each branch casts both values to the types it needs, so a kind paired with the
 * wrong objects throws ClassCastException before that branch does anything. The runnable keeps no
 * state of its own: every read and write lands on the target or argument objects, and it runs on
 * whatever thread or executor it is posted to. Kind 13 loads a URL in a webview and kind 14
 * handles a share outcome; any other kind does nothing.
 */
package app.dispatch

import android.webkit.WebView
import me.prilevan.mobile.ShareActivity
import me.prilevan.mobile.ShareWorker
import me.prilevan.mobile.host.ActivityOutcome
import me.prilevan.mobile.host.ShareHost
import me.prilevan.mobile.host.ShareKind

/**
 * Runnable that runs one of several small tasks, selected by [kind], on the
 * captured [target] and [argument].
 */
class TaskRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {

    /**
     * The when selects exactly one branch per call, and each branch does its casts first.
     */
    override fun run() {
        when (kind) {
            13 -> {
                val webView = target as WebView
                val url = argument as String
                // Android requires WebView calls on the thread that owns the view, so this
                // runnable must be posted there.
                webView.loadUrl(url)
            }
            14 -> {
                val holder = target as ShareActivity
                val outcome = argument as ActivityOutcome
                val id = holder.arrivalId
                // The inbox comes from the application context, not the activity, so it does not
                // depend on the activity's lifetime.
                val inbox = ShareHost.inbox(holder.applicationContext)
                when (outcome) {
                    ActivityOutcome.INSTANT_TEXT -> {
                        // A missing arrival id skips the inbox update, but the activity is still
                        // finished.
                        if (id != null) inbox.activityDone(id)
                        holder.finish()
                    }
                    ActivityOutcome.INSTANT_FILES -> {
                        if (id != null) {
                            val ctx = holder.applicationContext
                            val sharedFiles = holder.files
                            // The worker is counted as started before it is queued, so the inbox
                            // already knows about it when it runs. The activity is handed to the
                            // worker and is not finished here. If there is no id, nothing happens
                            // at all.
                            inbox.workerStarted()
                            ShareHost.openExecutor.execute(ShareWorker(ctx, sharedFiles, inbox, id, holder))
                        }
                    }
                    ActivityOutcome.SHEET -> {
                        // Text arrivals stay text; otherwise the kind follows whether files were shared.
                        val recordedKind = if (id != null) inbox.kindOf(id) else if (holder.files.isEmpty()) ShareKind.TEXT else ShareKind.FILES
                        // Example: with an id whose recorded kind is FILES but an empty file list,
                        // this yields TEXT. With no id and two files, it yields FILES.
                        val kindToUse = when (recordedKind) {
                            ShareKind.TEXT -> ShareKind.TEXT
                            else -> if (holder.files.isEmpty()) ShareKind.TEXT else ShareKind.FILES
                        }
                        holder.launchMainActivity(kindToUse)
                        holder.finish()
                    }
                    ActivityOutcome.FINISH -> {
                        holder.finish()
                    }
                }
            }
        }
    }

}
