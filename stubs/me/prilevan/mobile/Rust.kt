/*
 * Stand-in for the runtime's native side (`Rust`). ipc reads the page's message
 * ({"cmd":"plugin:<name>|<command>", "callback": n, "error": m, "payload": {...}}), runs the command
 * on the plugin that the activity loaded under that name, and answers in the page with
 * `window["_<callback>"](data)` or `window["_<error>"]({message, code})`, run on the view's thread.
 */
package me.prilevan.mobile

import app.dispatch.TaskRunnable
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONObject

object Rust {
    private val views = HashMap<Int, Pair<RustWebView, TauriActivity>>()

    /** The native side's start: the device parts that the host lacks are put in place. */
    @JvmStatic fun onFirstActivityCreate() {
        AndroidKeyStoreStandIn.install()
    }

    @JvmStatic fun onFirstActivityCreateWry() {}

    fun attach(webView: RustWebView, activity: TauriActivity) = synchronized(views) {
        views[webView.id] = webView to activity
    }

    /** Forgets the activity's webview once the activity is gone. */
    fun detach(activity: TauriActivity) = synchronized(views) {
        views.values.removeAll { it.second === activity }
    }

    fun ipc(webViewId: Int, url: String, message: String) {
        val (webView, activity) = synchronized(views) { views[webViewId] } ?: return
        val msg = JSONObject(message)
        val callback = msg.optLong("callback")
        val error = msg.optLong("error")
        val answer: (Boolean, JSObject) -> Unit = { ok, data ->
            val script = "window[\"_${if (ok) callback else error}\"]($data)"
            webView.post(TaskRunnable(13, webView, "javascript:$script"))
        }
        val cmd = msg.optString("cmd")
        val plugin = cmd.removePrefix("plugin:").substringBefore('|')
        val command = cmd.substringAfter('|', "")
        val args = JSObject(msg.optJSONObject("payload")?.toString() ?: "{}")
        val invoke = Invoke(args, answer)
        if (!cmd.startsWith("plugin:") || command.isEmpty()) {
            invoke.reject("unknown command $cmd", "notFound")
            return
        }
        activity.pluginManager.runCommand(plugin, command, invoke)
    }
}
