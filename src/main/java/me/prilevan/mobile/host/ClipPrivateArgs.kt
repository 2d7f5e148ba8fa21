package me.prilevan.mobile.host

import app.tauri.annotation.InvokeArg

/** The private-copy args: the text plus the invitation handle. */
@InvokeArg
class ClipPrivateArgs { var text: String = ""; var handle: String = "" }
