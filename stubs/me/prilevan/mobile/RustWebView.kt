/*
 * Stand-in for the runtime's RustWebView and RustWebViewClient. The web page and its JavaScript
 * engine are not here: the scripts that the native side runs in the page (its answers) are kept in
 * `scripts`, in order, for whoever plays the page.
 */
package me.prilevan.mobile

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.LinkedBlockingQueue

class RustWebView(context: Context) : WebView(context) {
    val scripts = LinkedBlockingQueue<String>()

    override fun loadUrl(url: String) {
        if (url.startsWith("javascript:")) scripts.add(url.removePrefix("javascript:")) else super.loadUrl(url)
    }
}

class RustWebViewClient : WebViewClient() {
    var currentUrl: String = "about:blank"

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        currentUrl = url
    }
}
