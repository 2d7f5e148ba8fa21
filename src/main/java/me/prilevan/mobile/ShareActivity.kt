/*
 * Takes text or files shared from another app (SEND, SEND_MULTIPLE). The intent is classified by
 * ShareRules and the share handed to the process-wide ShareInbox with this activity as its hook. A
 * live share keeps the activity until the inbox reports its outcome; a share for the sheet opens
 * MainActivity with it; a share refused as busy or too large posts its result notice and ends here.
 */
package me.prilevan.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import camera.ShareCallbackHandler
import me.prilevan.mobile.host.Arrival
import me.prilevan.mobile.host.FirstRun
import me.prilevan.mobile.host.ResultKind
import me.prilevan.mobile.host.ShareHost
import me.prilevan.mobile.host.ShareKind
import me.prilevan.mobile.host.ShareNotifier
import me.prilevan.mobile.host.ShareRules

class ShareActivity : Activity() {
  /** The main-thread handler that the inbox's outcome tasks are posted to. */
  @JvmField val handler = Handler(Looper.getMainLooper())

  /** The inbox's id for this share, once it arrived. */
  var arrivalId: String? = null

  /** The readable streams of a file share, in the order they were shared. */
  var files: List<Uri> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val incoming = intent
    val streams = streamsOf(incoming)
    val extras = object : ShareRules.Extras {
      override val action: String? get() = incoming.action
      override fun text(): CharSequence? = incoming.getCharSequenceExtra(Intent.EXTRA_TEXT)
      override fun streams(): List<ShareRules.UriInfo> = streams.map(ShareHost::uriInfo)
    }
    when (val share = ShareRules.classify(extras, ShareHost.ownAuthorities(this))) {
      is ShareRules.Classified.Ignore -> finish()
      is ShareRules.Classified.TooLarge -> refuse(ResultKind.TOO_LARGE_SHEET)
      is ShareRules.Classified.Text ->
        arrive(ShareKind.TEXT, 1, ShareRules.textInstantOk(share.bytes), share.text.toCharArray())
      is ShareRules.Classified.Files -> {
        files = share.valid.map { streams[it] }
        arrive(ShareKind.FILES, files.size, share.instantOk, null)
      }
    }
  }

  private fun arrive(kind: ShareKind, count: Int, allowInstant: Boolean, text: CharArray?) {
    val inbox = ShareHost.inbox(this)
    val touch = ShareHost.touchExploration(this)
    when (val arrival = inbox.arrive(kind, count, allowInstant, text, touch, FirstRun.owed(this), ShareCallbackHandler(0, this))) {
      // The inbox answers through the hook; the activity waits for it.
      is Arrival.Live -> arrivalId = arrival.id
      is Arrival.Sheet -> {
        arrivalId = arrival.id
        launchMainActivity(kind)
        finish()
      }
      is Arrival.Busy -> refuse(ResultKind.BUSY)
    }
  }

  private fun refuse(kind: ResultKind) {
    ShareNotifier.postResult(this, kind, null, null, false, SystemClock.elapsedRealtime())
    finish()
  }

  /**
   * Opens the app's sheet for the share: files travel as the streams of a SEND_MULTIPLE with a
   * read grant, text stays in the inbox for takeSheetText.
   */
  fun launchMainActivity(kind: ShareKind) {
    val launch = Intent(this, MainActivity::class.java)
    if (kind == ShareKind.FILES && files.isNotEmpty()) {
      launch.action = Intent.ACTION_SEND_MULTIPLE
      launch.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files))
      launch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
      launch.action = Intent.ACTION_MAIN
    }
    startActivity(launch)
  }

  override fun onDestroy() {
    ShareHost.inbox(this).onDestroy(arrivalId)
    super.onDestroy()
  }

  @Suppress("DEPRECATION")
  private fun streamsOf(intent: Intent): List<Uri> = try {
    when (intent.action) {
      Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
      Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
      else -> emptyList()
    }
  } catch (_: RuntimeException) {
    emptyList()
  }
}
