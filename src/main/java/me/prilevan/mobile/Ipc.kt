/*
 * Passes each non-null JavaScript message to Rust with the webview id and current URL.
 */
package me.prilevan.mobile

import android.webkit.JavascriptInterface

class Ipc(val webView: RustWebView, val webViewClient: RustWebViewClient) {
  @JavascriptInterface
  fun postMessage(message: String?) {
    message?.let { Rust.ipc(webView.id, webViewClient.currentUrl, it) }
  }
}
