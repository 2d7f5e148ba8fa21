/*
 * Another app's files, offered under content://other.app/<name>: it serves each file's bytes,
 * its display name and size, and takes writes as a document the picker created.
 */
package me.prilevan.mobile

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File
import java.nio.file.Files

class OfferProvider : ContentProvider() {
  override fun onCreate() = true

  /**
   * Only the last path segment names the file, so every uri maps to a flat file in dir.
   */
  private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)

  /**
   * The mode string is used as given, so writing modes reach the same file that bytes reads back
   * later.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

  /**
   * Returns one row with name and length, which pick reports as name and size; projection,
   * selection and sort are ignored.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
    val f = file(uri)
    return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) }
  }

  override fun getType(uri: Uri): String = "application/octet-stream"
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = if (file(uri).delete()) 1 else 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  companion object {
    const val AUTHORITY = "other.app"
    private val dir: File by lazy {
      Robolectric.buildContentProvider(OfferProvider::class.java).create(ProviderInfo().apply { authority = AUTHORITY })
      Files.createTempDirectory("offered").toFile()
    }

    /**
     * Overwrites any earlier file of the same name.
     */
    fun offer(name: String, bytes: ByteArray): Uri {
      File(dir, name).writeBytes(bytes)
      return Uri.parse("content://$AUTHORITY/$name")
    }

    fun bytes(uri: Uri): ByteArray = File(dir, uri.lastPathSegment!!).readBytes()
  }
}
