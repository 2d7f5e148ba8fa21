package me.prilevan.mobile.host

import app.tauri.annotation.InvokeArg

/** The private-clear args. */
@InvokeArg
class ClipClearArgs { var handle: String = "" }
