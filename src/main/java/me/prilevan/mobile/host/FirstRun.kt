/*
 * Records whether the share first-run notice has been seen, as a flag file in no-backup storage.
 * Until markSeen creates the file, owed reports true.
 */
package me.prilevan.mobile.host

import android.content.Context
import java.io.File

/**
 * Whether the share first-run notice is still owed, tracked by a flag file in
 * the no-backup files directory.
 */
object FirstRun {
  private const val NAME = "share-first-run-seen"

  private fun flag(context: Context): File =
    File(File(context.applicationContext.noBackupFilesDir, "prilevan-app"), NAME)

  fun markSeen(ctx: Context) {
    try {
      val file = flag(ctx)
      file.parentFile?.mkdirs()
      // An existing file is left as it is, so repeated calls are harmless.
      file.createNewFile()
    } catch (e: Exception) {
      // A missing flag only means the notice is owed again.
    }
  }

  /** True until [markSeen] has created the flag; false if the check fails. */
  fun owed(ctx: Context): Boolean {
    return try {
      !flag(ctx).exists()
    } catch (e: Exception) {
      // When the check fails, the notice is treated as not owed.
      false
    }
  }
}
