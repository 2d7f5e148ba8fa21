/*
 * Sets up edge-to-edge system bars before the base activity is created. Once the webview is handed
 * over, it applies the form-factor colours and user agent and keeps pulling focus back to the
 * webview. The webview reference and the lazily read TV flag are shared by the creation
 * callback, the window-focus callback and updateWebViewFocus.
 */
package me.prilevan.mobile

import edgetoedge.EdgeToEdgeController
import edgetoedge.EdgeToEdgeControllerApi30
import edgetoedge.EdgeToEdgeDefaults
import edgetoedge.SystemBarStyle
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import me.prilevan.mobile.host.ClipPlugin
import me.prilevan.mobile.host.DiscoveryPlugin
import me.prilevan.mobile.host.FilesPlugin
import me.prilevan.mobile.host.FormFactor
import me.prilevan.mobile.host.HostPlugin
import me.prilevan.mobile.host.LinkPlugin
import me.prilevan.mobile.host.Permissions
import me.prilevan.mobile.host.ScanPlugin
import me.prilevan.mobile.host.ServicePlugin

/**
 * Hosts the app's WebView.
 */
class MainActivity : TauriActivity() {
  /**
   * Null until onWebViewCreate runs, which is why updateWebViewFocus checks it.
   */
  var webView: WebView? = null
  // Whether this device is a TV, read once from the package manager's system features.
  val tvState: Lazy<Boolean> = lazy {
    FormFactor.isTv { packageManager.hasSystemFeature(it) }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Transparent system-bar styles so the app content renders edge-to-edge; applied before
    // super.onCreate.
    val detectDarkMode: (Resources) -> Boolean = { r ->
      (r.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
    val transparent = SystemBarStyle(Color.TRANSPARENT, Color.TRANSPARENT, detectDarkMode)
    val content = SystemBarStyle(EdgeToEdgeDefaults.lightScrim, EdgeToEdgeDefaults.darkScrim, detectDarkMode)
    val decor = window.decorView
    // The status-bar and navigation-bar flags come from the same configuration, so both are always
    // equal here.
    val statusDark = detectDarkMode(decor.resources)
    val navigationDark = detectDarkMode(decor.resources)
    // Devices on API 30 (R) or newer get the Api30 controller variant.
    val controller = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      EdgeToEdgeControllerApi30()
    } else {
      EdgeToEdgeController()
    }
    controller.apply(transparent, content, window, decor, statusDark, navigationDark)
    // The styles are applied first and the window is then configured, both before super.onCreate.
    controller.configure(window)
    super.onCreate(savedInstanceState)
  }

  override fun onNewIntent(intent: Intent) {
    // Keep the latest intent so getIntent() returns it.
    setIntent(intent)
    super.onNewIntent(intent)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // The base class handles the result first, then the request code and grant results go to
    // Permissions.
    Permissions.onResult(requestCode, grantResults)
  }

  /**
   * Returns focus to the webview once this window regains it, gated by FormFactor.claimsWebViewFocus.
   */
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Losing focus does nothing; only gaining it triggers a re-focus attempt.
    if (hasFocus) {
      updateWebViewFocus()
    }
  }

  override fun onWebViewCreate(webView: RustWebView) {
    this.webView = webView
    // The app's plugins, under the names the page calls them by.
    pluginManager.load("host", HostPlugin(this))
    pluginManager.load("clip", ClipPlugin(this))
    pluginManager.load("files", FilesPlugin(this))
    pluginManager.load("link", LinkPlugin(this))
    pluginManager.load("service", ServicePlugin(this))
    pluginManager.load("discovery", DiscoveryPlugin(this))
    pluginManager.load("scan", ScanPlugin(this))
    // Apply the form-factor background to the window and the webview, and adjust the user agent.
    FormFactor.backgroundFor(tvState.value)?.let { color ->
      window.setBackgroundDrawable(ColorDrawable(color))
      webView.setBackgroundColor(color)
      // The user agent is rewritten only when backgroundFor returns a colour; a null result leaves
      // the background and user agent untouched.
      webView.settings.userAgentString =
        FormFactor.userAgentFor(webView.settings.userAgentString, tvState.value)
    }

    // Tries once immediately.
    updateWebViewFocus()

    // Tries again from the webview's message queue, after this callback has returned.
    webView.post { updateWebViewFocus() }
  }

  /** Re-focuses the webview against the platform focus policy; no-op while the webview is unattached. */
  fun updateWebViewFocus() {
    val webView = this.webView
    // Focus is requested only when FormFactor.claimsWebViewFocus approves, given the TV flag and
    // whether the webview already has focus.
    if (webView != null && FormFactor.claimsWebViewFocus(tvState.value, webView.hasFocus())) {
      webView.isFocusable = true
      webView.requestFocus()
    }
  }

  companion object {
    /**
     * Exposes NONE to Java as a static field holding 0.
     */
    @JvmField
    val NONE = 0
  }
}
