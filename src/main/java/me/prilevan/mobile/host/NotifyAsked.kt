/*
 * Whether notification access was asked for and whether its notice beat is owed, kept across
 * restarts by a NoticeMarker over flag files in no-backup storage, beside FirstRun's. asked and
 * requested name the same flag.
 */
package me.prilevan.mobile.host

import android.content.Context
import java.io.File

object NotifyAsked {
  private fun marker(ctx: Context) = NoticeMarker(object : BoolStore {
    private fun flag(key: String) = File(File(ctx.applicationContext.noBackupFilesDir, "prilevan-app"), key)

    override fun get(key: String): Boolean = try { flag(key).exists() } catch (_: Exception) { false }

    override fun put(key: String, value: Boolean) {
      try {
        val file = flag(key)
        if (value) { file.parentFile?.mkdirs(); file.createNewFile() } else file.delete()
      } catch (_: Exception) {
        // An unwritten flag only means the step counts as not done yet.
      }
    }
  })

  fun asked(ctx: Context): Boolean = marker(ctx).requested

  fun markAsked(ctx: Context) = marker(ctx).markRequested()

  fun requested(ctx: Context): Boolean = marker(ctx).requested

  fun markRequested(ctx: Context) = marker(ctx).markRequested()

  fun noticeOwed(ctx: Context): Boolean = marker(ctx).owed()

  fun markNoticeSeen(ctx: Context) = marker(ctx).markSeen()
}
