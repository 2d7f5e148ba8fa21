/*
 * Adapts one target object to the share callbacks. outcome posts the handling of an activity
 * outcome to the target ShareActivity's handler, and run hands a share action to ShareHost over
 * the target Context.
 */
package camera

import app.dispatch.TaskRunnable

import android.content.Context

import me.prilevan.mobile.ShareActivity
import me.prilevan.mobile.host.ActivityOutcome
import me.prilevan.mobile.host.ShareAction
import me.prilevan.mobile.host.ShareHook
import me.prilevan.mobile.host.ShareHost
import me.prilevan.mobile.host.ShareSink

class ShareCallbackHandler : ShareHook, ShareSink {
    val kind: Int
    /**
     * Each method casts target to the type its interface needs, so a mismatch throws
     * ClassCastException.
     */
    val target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    override fun outcome(result: ActivityOutcome) {
        target as ShareActivity
        val handler = target.handler
        // The outcome is handled by a task posted to the activity's handler, not on the caller's
        // thread.
        val task = TaskRunnable(14, target, result)
        handler.post(task)
    }

    override fun run(action: ShareAction) {
        val context = target as Context
        ShareHost.perform(context, action)
    }
}
