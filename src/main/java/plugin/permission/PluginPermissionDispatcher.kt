/*
 * Delivers an activity result for plugin code, and the kind fixed at construction picks the
 * branch: kinds 9 and 10 pass the result to the callback held in
 * PluginManager.activityResultCallback or PluginManager.intentSenderResultCallback. The shared
 * state is the static fields on PluginManager, which must be set before a result arrives.
 */
package plugin.permission

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.tauri.plugin.PluginManager

class PluginPermissionDispatcher(@JvmField val kind: Int) : ActivityResultCallback<ActivityResult> {
    /**
     * Kinds 9 and 10 each read their own callback; any other kind drops the result.
     */
    override fun onActivityResult(result: ActivityResult) {
        when (kind) {
            9 -> {
                // When no callback is registered in PluginManager.activityResultCallback, the result is
                // dropped without error.
                val callback = PluginManager.activityResultCallback
                if (callback != null) {
                    callback.onActivityResult(result)
                }
            }

            10 -> {
                val callback = PluginManager.intentSenderResultCallback
                if (callback != null) {
                    callback.onActivityResult(result)
                }
            }
        }
    }
}
