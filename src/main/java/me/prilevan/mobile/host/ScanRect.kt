package me.prilevan.mobile.host

import app.tauri.annotation.InvokeArg

/** Where the scan's camera preview shows over the webview, in the page's CSS pixels. */
@InvokeArg
class ScanRect {
  var x: Double = 0.0
  var y: Double = 0.0
  var width: Double = 0.0
  var height: Double = 0.0
}
