package me.prilevan.mobile.host

import app.tauri.annotation.InvokeArg

/** The best-effort write args. */
@InvokeArg
class ClipWriteArgs { var text: String = "" }
