package me.prilevan.mobile.host

/**
 * Describes an Intent to build: its action, an optional data URI, the
 * request code to use, and whether it is sent as a broadcast.
 */
data class IntentSpec(
    val action: String,
    val data: String?,
    val requestCode: Int,
    val broadcast: Boolean,
)
