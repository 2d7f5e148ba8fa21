/*
 * Exposes clipboard commands to the webview: read, best-effort write, private write and private
 * clear, each answering its invoke with resolve or reject. All commands share one process-wide
 * PrivateClip from shared(). It is ticked before clipboard work, told about resumes, other writes
 * and ended invitations, and asked whether text read back is still pending.
 */
package me.prilevan.mobile.host

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

/** Clipboard plugin shell: main-thread marshalling + JSON. */
@TauriPlugin
class ClipPlugin(private val activity: Activity) : Plugin(activity) {
  private val priv = shared(activity.applicationContext)

  private fun manager(): ClipboardManager? =
    activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

  /** Forwards resume events to the coordinator. */
  override fun onResume(activity: androidx.appcompat.app.AppCompatActivity) {
    priv.resumed()
  }

  @Command
  fun read(invoke: Invoke) {
    priv.tick()
    // Every rejection uses the same string as code and message, so the caller can match on either.
    val cm = manager() ?: return invoke.reject("failed", "failed")
    val clip = try {
      cm.primaryClip
    } catch (e: Exception) { return invoke.reject("failed", "failed") }
    val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
    if (text.isNullOrEmpty()) {
      return invoke.reject("empty", "empty")
    }
    // Text that the coordinator still reports as pending is rejected as "private" and never
    // returned to the webview.
    if (priv.isPending(text)) {
      return invoke.reject("private", "private")
    }
    invoke.resolve(JSObject().put("text", text))
  }

  @Command
  fun write(invoke: Invoke) {
    val args = invoke.parseArgs(ClipWriteArgs::class.java)
    val cm = activity.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    if (cm == null || args.text.isEmpty()) {
      return invoke.reject("failed", "failed")
    }
    priv.tick()
    // The clip is labelled and, from API 33, flagged sensitive; otherWrite runs only after the
    // main-thread set succeeds.
    if (setOnMain(cm, markedClip("prilevan", args.text))) {
      priv.otherWrite()
      invoke.resolve()
    } else invoke.reject("failed", "failed")
  }

  @Command
  fun writePrivate(invoke: Invoke) {
    // The same API 33 threshold decides what privateAvailable reports, so the two commands agree.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return invoke.reject("unsupported", "unsupported")
    }
    val args = invoke.parseArgs(ClipPrivateArgs::class.java)
    priv.tick()
    if (priv.copy(args.handle, args.text)) {
      invoke.resolve()
    } else invoke.reject("failed", "failed")
  }

  @Command
  fun privateAvailable(invoke: Invoke) {
    invoke.resolve(JSObject().put("available", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU))
  }

  @Command
  fun clearPrivate(invoke: Invoke) {
    val args = invoke.parseArgs(ClipClearArgs::class.java)
    // This always resolves, whatever invitationEnded does with the handle.
    priv.invitationEnded(args.handle)
    invoke.resolve()
  }
}
