/*
 * Window-level guards for the host: touch filtering while the window is obscured, FLAG_SECURE on
 * request, and what the platform reports of the system WebView.
 */
package me.prilevan.mobile.host

import android.app.Activity
import android.view.WindowManager
import android.webkit.WebView
import app.tauri.plugin.JSObject
import org.json.JSONObject

object WindowGuards {
  /** Drops touches delivered while another window covers the WebView. */
  fun filterObscuredTouches(webView: WebView) {
    webView.filterTouchesWhenObscured = true
  }

  /** Sets or clears FLAG_SECURE on the UI thread, then reports whether the window carries the wanted state. */
  fun setSecure(activity: Activity, on: Boolean, done: (Boolean) -> Unit) {
    activity.runOnUiThread {
      val ok = try {
        val window = activity.window
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) == on
      } catch (_: RuntimeException) {
        false
      }
      done(ok)
    }
  }

  /** The current WebView provider's package and version, or available false when there is none. */
  fun webViewStatus(): JSObject {
    val info = try { WebView.getCurrentWebViewPackage() } catch (_: RuntimeException) { null }
    return JSObject()
      .put("available", info != null)
      .put("package", info?.packageName ?: JSONObject.NULL)
      .put("version", info?.versionName ?: JSONObject.NULL)
  }
}
