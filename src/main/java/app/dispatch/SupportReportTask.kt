/*
 * Posted by ShareWorker once the inbox holds a share's opened files: tells the inbox that the
 * share activity is done and finishes it, as TaskRunnable kind 14 does for instant text.
 */
package app.dispatch

import me.prilevan.mobile.ShareActivity
import me.prilevan.mobile.host.ShareInbox

class SupportReportTask(
    val inbox: ShareInbox,
    val id: String,
    val activity: ShareActivity,
    /** The dispatch kind its poster gives; this task has the one job. */
    val kind: Int,
) : Runnable {
    override fun run() {
        inbox.activityDone(id)
        activity.finish()
    }
}
