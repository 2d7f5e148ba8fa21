/*
 * A one-shot pass-through that shows no UI: the accepted URL is placed in the shared inbox before
 * MainActivity is started, so it is in the inbox by the time that launch is requested.
 */
package me.prilevan.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import me.prilevan.mobile.host.LinkInbox
import me.prilevan.mobile.host.LinkRules

/**
 * Receives VIEW links, stores accepted URLs in [LinkInbox] and brings up [MainActivity].
 *
 * If [LinkRules] rejects the URL, LinkActivity finishes without forwarding.
 */
class LinkActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState means no saved state is restored here.
    super.onCreate(null)

    // Read the URL from a VIEW intent, then replace the incoming intent with an empty one.
    val incoming = intent
    val url = if (incoming?.action == Intent.ACTION_VIEW) incoming.dataString else null
    setIntent(Intent())

    if (url != null && LinkRules.accepts(url)) {
      LinkInbox.shared.put(url)
      // The URL travels via LinkInbox; the launch intent carries only ACTION_MAIN.
      val launch = Intent(this, MainActivity::class.java).apply {
        action = Intent.ACTION_MAIN
      }
      startActivity(launch)
    }

    // Runs on every path, whether the URL was accepted, rejected or absent.
    finish()
  }
}
