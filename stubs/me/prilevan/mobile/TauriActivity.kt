/*
 * Stand-in for the runtime's generated TauriActivity: an AppCompatActivity that creates the
 * RustWebView, adds Ipc as the page's `ipc` object, hands the view to onWebViewCreate (where the
 * app loads its plugins), loads the page, and forwards its lifecycle to the PluginManager.
 */
package me.prilevan.mobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.tauri.plugin.PluginManager

abstract class TauriActivity : AppCompatActivity() {
    val pluginManager = PluginManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(WryLifecycleObserver.INSTANCE)
        val webView = RustWebView(this)
        webView.id = View.generateViewId()
        val client = RustWebViewClient()
        webView.webViewClient = client
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(Ipc(webView, client), "ipc")
        setContentView(webView)
        Rust.attach(webView, this)
        pluginManager.webView = webView
        onWebViewCreate(webView)
        webView.post(LoadPageTask(webView, PAGE, 1))
    }

    open fun onWebViewCreate(webView: RustWebView) {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pluginManager.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        pluginManager.onResume()
    }

    override fun onStop() {
        super.onStop()
        pluginManager.onStop()
    }

    override fun onDestroy() {
        pluginManager.onDestroy()
        Rust.detach(this)
        super.onDestroy()
    }

    private companion object {
        /** The web page is not part of this repository; the stand-in loads an empty one. */
        const val PAGE = "<!doctype html><title>Prilevan</title>"
    }
}
