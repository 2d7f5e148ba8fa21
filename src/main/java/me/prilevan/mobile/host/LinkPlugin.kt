/*
 * Exposes two webview commands over the process-wide LinkInbox.shared and keeps no state of its
 * own. linkNext waits on a background thread for a bounded time and resolves with whatever the
 * inbox returns under "pending". linkTake resolves at once with one of four results: a link and
 * its remaining time, an expired flag, a busy flag, or an empty object. The load, onNewIntent and
 * onResume callbacks each call bump on the same inbox.
 */
package me.prilevan.mobile.host

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import org.json.JSONException

/**
 * Hands links captured in [LinkInbox] to the webview: `linkNext` waits for the
 * next capture, `linkTake` takes the current one.
 */
@TauriPlugin
class LinkPlugin(activity: Activity) : Plugin(activity) {
    private val inbox = LinkInbox.shared

    /**
     * Waits for the next capture on its own thread, with the requested timeout
     * clamped to 1–60 s (25 s by default), then resolves with `pending`.
     */
    @Command
    @Throws(JSONException::class)
    fun linkNext(invoke: Invoke) {
        // A missing timeoutMs becomes 25 000 ms before clamping. For example, 500 is raised to 1
        // 000 and 90 000 is cut to 60 000.
        val wanted = invoke.getArgs().optLong("timeoutMs", 25_000L)
        val waitMs = when {
            wanted < 1_000L -> 1_000L
            wanted > 60_000L -> 60_000L
            else -> wanted
        }
        // The blocking next call runs on its own thread so it does not hold the calling thread.
        // The invoke is resolved from that new thread once next returns.
        Thread {
            val timeout = JSObject()
            timeout.put("pending", inbox.next(waitMs))
            invoke.resolve(timeout)
        }.start()
    }

    @Command
    fun linkTake(invoke: Invoke) {
        val out = JSObject()
        when (val taken = inbox.take()) {
            is LinkInbox.Taken.Link -> {
                out.put("link", taken.link)
                out.put("remainingMs", taken.remainingMs)
            }
            is LinkInbox.Taken.Expired -> out.put("expired", true)
            is LinkInbox.Taken.Busy -> out.put("busy", true)
            is LinkInbox.Taken.Empty -> {}
        }
        invoke.resolve(out)
    }

    // Each lifecycle edge below refreshes the inbox.
    override fun load(view: WebView) {
        inbox.bump()
    }

    override fun onNewIntent(intent: Intent) {
        inbox.bump()
    }

    override fun onResume(activity: AppCompatActivity) {
        inbox.bump()
    }
}
