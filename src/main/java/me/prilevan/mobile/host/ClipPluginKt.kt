/*
 * Provides helpers for the clipboard plugin: a blocking setter that runs on the main looper, a
 * builder for sensitive-flagged clips, and the lazily created PrivateClip that every plugin
 * instance shares.
 */
@file:JvmName("ClipPluginKt")

package me.prilevan.mobile.host

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Set on the main looper; return whether it succeeded within 5 seconds. */
internal fun setOnMain(manager: ClipboardManager, data: ClipData): Boolean {
  val latch = CountDownLatch(1)
  var ok = false
  Handler(Looper.getMainLooper()).post(
    Runnable {
      try {
        manager.setPrimaryClip(data)
        ok = true
      } catch (e: Exception) {
        ok = false
      }
      latch.countDown()
    },
  )
  // The caller blocks for up to 5 seconds. On a timeout this returns false even if the clip is set
  // later. Calling it from the main thread itself means the posted task cannot run until this
  // returns, so it always ends in that timeout.
  return latch.await(5, TimeUnit.SECONDS) && ok
}

/** Marks the clip sensitive (EXTRA_IS_SENSITIVE) from API 33. */
internal fun markedClip(label: String, text: String): ClipData {
  val clip = ClipData.newPlainText(label, text)
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    clip.description.extras = PersistableBundle().apply {
      putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true)
    }
  }
  return clip
}

private var sharedPrivate: PrivateClip? = null

/** Process-wide coordinator, created once and shared across activity instances. */
internal fun shared(context: Context): PrivateClip = synchronized(ClipWriteArgs::class.java) {
  sharedPrivate
    ?: PrivateClip(
      { SystemClock.elapsedRealtime() },
      ExecutorScheduler(),
      AndroidClipboard(context),
    ).also { sharedPrivate = it }
}

/** The clock of [shared], as SupplierDispatch reaches it. */
fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
