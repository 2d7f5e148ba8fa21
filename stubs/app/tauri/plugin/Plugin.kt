/*
 * Stand-in for the runtime's Plugin base class (app.tauri.plugin): the hooks that PluginManager
 * calls, and startActivityForResult, whose result reaches the plugin's `@ActivityCallback` method.
 */
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

abstract class Plugin(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    /** Set by PluginManager when it loads the plugin. */
    internal var manager: PluginManager? = null

    open fun load(webView: WebView) {}

    open fun onNewIntent(intent: Intent) {}

    open fun onResume(activity: AppCompatActivity) {}

    open fun onStop(activity: AppCompatActivity) {}

    open fun onDestroy() {}

    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
        val method = javaClass.methods.first { it.name == callbackName }
        manager!!.launch(intent) { result -> method.invoke(this, invoke, result) }
    }
}
