/*
 * Handles three kinds of callback for plugin code, and the kind fixed at construction picks the
 * branch each method takes. In a, kinds 9 and 10 pass an activity result to the callback held in
 * PluginManager.f or PluginManager.g. Every other kind reads a permission grant map, stores each
 * permission's state in the "PluginPermStates" preferences, and then either reports permissions
 * the manifest does not declare or calls the stored plugin method by reflection. The shared state
 * is the static fields on PluginManager, which must be set before a runs. b forwards an event to
 * one listener method chosen by kind, and k gives a request a surface backed by a detached
 * SurfaceTexture.
 */
package plugin.permission

import E.e_2
import O0.n_2
import T1.B_2
import android.graphics.SurfaceTexture
import android.view.Surface
import app.tauri.PermissionHelper
import app.tauri.plugin.PluginManager
import java.lang.reflect.Method
import y.X_2
import y.h0_2

class PluginPermissionDispatcher(@JvmField val kind: Int) : X_2, n_2, B_2, c.b_2, o.a_2 {
    /**
     * The cast depends on kind: kinds 9 and 10 need a c.a_2, and any other kind needs a map from
     * permission to granted, so the wrong type throws ClassCastException.
     */
    override fun a(result: Any?) {
        when (kind) {
            9 -> {
                val activityResult = result as c.a_2
                // When no callback is registered in PluginManager.f, the result is dropped without
                // error.
                val callback = PluginManager.f
                if (callback != null) {
                    callback.a(activityResult)
                }
            }

            10 -> {
                val activityResult = result as c.a_2
                val callback = PluginManager.g
                if (callback != null) {
                    callback.a(activityResult)
                }
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val grants = result as Map<String, Boolean>
                val callback = PluginManager.e
                if (callback != null) {
                    val handle = callback.b
                    val invoke = callback.d
                    val methodName = callback.c
                    // This needs PluginManager.c to be set whenever PluginManager.e is, because
                    // the !! throws NullPointerException otherwise.
                    val activity = PluginManager.c!!
                    // Mode 0 is MODE_PRIVATE, so only this app can read the stored permission
                    // states.
                    val preferences = activity.getSharedPreferences("PluginPermStates", 0)
                    // Granted permissions drop their stored state, denied ones record how they were denied.
                    for ((permission, granted) in grants) {
                        if (granted) {
                            if (preferences.getString(permission, null) != null) {
                                val editor = preferences.edit()
                                editor.remove(permission)
                                editor.apply()
                            }
                            continue
                        }
                        val editor = preferences.edit()
                        if (c0.e_2.i(activity, permission)) {
                            editor.putString(permission, "prompt-with-rationale")
                        } else {
                            editor.putString(permission, "denied")
                        }
                        editor.apply()
                    }
                    // Every requested key is checked, granted or not, and the first key
                    // PermissionHelper.b rejects ends the call with an error, so the method never
                    // runs.
                    var permissions = grants.keys.toTypedArray()
                    for (permission in permissions) {
                        if (!PermissionHelper.b(activity, permission)) {
                            val builder = StringBuilder("Missing the following permissions in AndroidManifest.xml:\n")
                            val manifestPermissions = PermissionHelper.a(activity)
                            // A null or empty manifest list leaves every requested permission in
                            // the report. Otherwise only undeclared ones stay: requesting CAMERA
                            // and RECORD_AUDIO with only CAMERA declared reports RECORD_AUDIO
                            // alone.
                            if (manifestPermissions != null && manifestPermissions.isNotEmpty()) {
                                // Only report the permissions the manifest does not declare.
                                val undeclared = ArrayList<String>()
                                val declared = ArrayList(listOf(*manifestPermissions))
                                for (candidate in permissions) {
                                    if (!declared.contains(candidate)) {
                                        undeclared.add(candidate)
                                    }
                                }
                                permissions = undeclared.toTypedArray()
                            }
                            for (missing in permissions) {
                                // trimIndent drops the blank first and last lines and the shared
                                // indent, so each permission is added as its own name followed by
                                // one newline.
                                builder.append(("\n                " + missing + "\n\n                ").trimIndent())
                            }
                            // The error goes through invoke.c, and the return skips the reflective
                            // call below.
                            invoke.c(builder.toString(), null)
                            return
                        }
                    }
                    // The method is looked up by the name saved in the callback and invoked on
                    // handle.b with the invoke as its only argument. An unknown name does nothing,
                    // and isAccessible lets non-public methods run.
                    val method = handle.f[methodName] as Method?
                    if (method != null) {
                        method.isAccessible = true
                        method.invoke(handle.b, invoke)
                    }
                }
            }
        }
    }

    override fun apply_2(value: Any?): Any? {
        return null
    }

    /**
     * Kinds 3 to 6 each map to one listener method, and any other kind, including 9 and 10, calls
     * listener.c.
     */
    override fun b(listener: O0.m_2, source: O0.o_2) {
        when (kind) {
            3 -> listener.a(source)
            4 -> listener.d(source)
            5 -> listener.e(source)
            6 -> listener.b()
            else -> listener.c()
        }
    }

    override fun k(request: h0_2) {
        // Detaching right after construction leaves the texture attached to no GL context, so it
        // only serves as the buffer behind the Surface, sized from request.b.
        val surfaceTexture = SurfaceTexture(0)
        surfaceTexture.setDefaultBufferSize(request.b.width, request.b.height)
        surfaceTexture.detachFromGLContext()
        val surface = Surface(surfaceTexture)
        val resultListener = e_2(0, surface, surfaceTexture)
        request.a(surface, B.e_2.j(), resultListener)
    }
}
