/*
 * Stand-in for the runtime's PluginManager (app.tauri.plugin): keeps the loaded plugins by name,
 * runs a `@Command` method by name, forwards the activity's lifecycle, and delivers activity
 * results through the app's PluginPermissionDispatcher (kind 9 reads `activityResultCallback`).
 */
package app.tauri.plugin

import android.content.Intent
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.tauri.annotation.Command
import plugin.permission.PluginPermissionDispatcher

class PluginManager(private val activity: AppCompatActivity) {
    private val plugins = LinkedHashMap<String, Plugin>()
    private val launcher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PluginPermissionDispatcher(9))
    var webView: WebView? = null

    fun load(name: String, plugin: Plugin) {
        plugin.manager = this
        plugins[name] = plugin
        webView?.let { plugin.load(it) }
    }

    fun runCommand(pluginName: String, command: String, invoke: Invoke) {
        val plugin = plugins[pluginName]
            ?: return invoke.reject("plugin $pluginName not found", "notFound")
        val method = plugin.javaClass.methods.firstOrNull { it.name == command && it.isAnnotationPresent(Command::class.java) }
            ?: return invoke.reject("command $command not found", "notFound")
        try {
            method.invoke(plugin, invoke)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            invoke.reject(e.targetException.toString(), "exception")
        }
    }

    internal fun launch(intent: Intent, callback: ActivityResultCallback<ActivityResult>) {
        activityResultCallback = callback
        launcher.launch(intent)
    }

    fun onNewIntent(intent: Intent) = plugins.values.forEach { it.onNewIntent(intent) }
    fun onResume() = plugins.values.forEach { it.onResume(activity) }
    fun onStop() = plugins.values.forEach { it.onStop(activity) }
    fun onDestroy() = plugins.values.forEach { it.onDestroy() }

    companion object {
        /** The pending activity-result callback, read by PluginPermissionDispatcher kind 9. */
        @JvmField var activityResultCallback: ActivityResultCallback<ActivityResult>? = null
        /** The pending intent-sender result callback, read by PluginPermissionDispatcher kind 10. */
        @JvmField var intentSenderResultCallback: ActivityResultCallback<ActivityResult>? = null
    }
}
