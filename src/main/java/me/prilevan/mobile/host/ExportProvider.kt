/*
 * Lets other apps read files under one incoming directory through content URIs that carry a random
 * token instead of a path. register records an Entry under a new token and builds the URI. Every
 * getType, query and open goes through lookup, which drops expired tokens; opens also count toward
 * the token's cap. stillSafe then re-checks the file on disk before any data is returned. The
 * token table and the incoming root are shared statics, so all provider instances see the same
 * registrations.
 */
package me.prilevan.mobile.host

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.security.SecureRandom

/**
 * Opaque-token file provider.
 *
 * A registered file is exported as a random token plus a display name, never
 * its path. Every open and query re-checks that the file is still a regular,
 * non-symlink file under the incoming directory, and tokens expire and run out
 * of opens according to [ExportTokenRules].
 */
class ExportProvider : ContentProvider() {
  override fun onCreate(): Boolean = true

  /**
   * Passes false so that asking for the type never counts as an open.
   */
  override fun getType(uri: Uri): String? = lookup(uri, false)?.mime

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    // Any mode other than exactly "r", such as "rw" or "w", is refused.
    if (mode != "r") throw SecurityException("read only")
    // lookup counts the open and starts the first-open clock before the file is re-checked.
    val entry = lookup(uri, true) ?: throw FileNotFoundException()
    if (!stillSafe(entry)) throw FileNotFoundException()
    return ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun query(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?,
  ): Cursor? {
    val entry = lookup(uri, false) ?: return null
    if (!stillSafe(entry)) return null
    // With no projection, the single row carries the display name and the live file size.
    val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
    val cursor = MatrixCursor(columns)
    val row = columns.map { column ->
      when (column) {
        OpenableColumns.DISPLAY_NAME -> entry.name
        // Size is read from disk on each query, so it tracks the file's current length.
        OpenableColumns.SIZE -> entry.file.length()
        else -> null
      }
    }.toTypedArray()
    cursor.addRow(row)
    return cursor
  }

  /**
   * Writes are unsupported: insert yields no URI, and delete and update report zero rows.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
  override fun update(
    uri: Uri,
    values: ContentValues?,
    selection: String?,
    selectionArgs: Array<String>?,
  ): Int = 0

  /** Re-validated on every open and query: the file must be a regular,
   * non-symlink file under the canonical incoming directory. */
  private fun stillSafe(entry: Entry): Boolean {
    // Before any registration the root is null, so every file is refused.
    val root = incoming?.canonicalFile ?: return false
    val parent = try {
      entry.file.parentFile?.canonicalFile
    } catch (e: Exception) {
      null
    } ?: return false
    // The separator makes the prefix test exact: with root /data/in, a parent /data/in/a passes
    // but /data/inbox fails.
    if (parent != root && !parent.path.startsWith(root.path + File.separator)) return false
    val path = entry.file.toPath()
    // The symlink test runs on the file's own path; only the parent was canonicalised above.
    return !Files.isSymbolicLink(path) && Files.isRegularFile(path)
  }

  class Entry(
    val file: File,
    val name: String,
    val mime: String,
    val registered: Long,
    val use: ExportTokenRules.Use,
  ) {
    /**
     * A firstOpen of 0 means the token has not been opened yet; opens counts successful opens.
     */
    var firstOpen: Long = 0L
    var opens: Int = 0
  }

  companion object {
    const val AUTHORITY = "me.prilevan.mobile.export"

    private const val MAX_TOKENS = 64

    /** The incoming root, set by the latest registration. */
    @Volatile private var incoming: File? = null
    private val random = SecureRandom()

    /** Replaceable clock used for the expiry checks. */
    @Volatile internal var clock: () -> Long = { System.currentTimeMillis() }

    /**
     * Every expiry decision reads time through the swappable clock.
     */
    @JvmStatic fun now(): Long = clock()

    private fun expired(entry: Entry, now: Long): Boolean =
      ExportTokenRules.expired(entry.use, entry.registered, entry.firstOpen, now)

    /** Tokens in registration order; the oldest is evicted once [MAX_TOKENS]
     * are held. */
    private val entries = LinkedHashMap<String, Entry>()

    @Throws(IOException::class)
    fun register(
      incomingDir: File,
      file: File,
      name: String,
      mime: String,
      use: ExportTokenRules.Use = ExportTokenRules.Use.SHARE,
    ): Uri {
      val bytes = ByteArray(16)
      random.nextBytes(bytes)
      // Each of the 16 bytes becomes two lowercase hex digits, giving a 32-character token.
      val token = bytes.joinToString("") { "%02x".format(it) }
      val safeName = safeName(name)
      synchronized(entries) {
        // The root is replaced for every token, including ones registered earlier.
        incoming = incomingDir
        val now = now()
        // Drop expired entries.
        entries.values.removeAll { expired(it, now) }
        // Evict the oldest tokens while the table is full.
        while (entries.size >= MAX_TOKENS) {
          entries.remove(entries.keys.first())
        }
        entries[token] = Entry(file, safeName, mime, now, use)
      }
      return Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
        .authority(AUTHORITY)
        .appendPath(token)
        .appendPath(safeName)
        .build()
    }

    /** Replaces path separators and control characters with '_', maps an empty
     * name, "." and ".." to "file", and keeps at most 120 characters. */
    fun safeName(n: String): String {
      // Example: "a/b\n" becomes "a_b_".
      val cleaned = n.map { char ->
        if (char == '/' || char == '\\' || char.code < 0x20 || char.code == 0x7f) '_' else char
      }.joinToString("")
      // Runs after cleaning, so "/" becomes "_" rather than "file"; only empty input, "." and ".."
      // reach this branch.
      if (cleaned.isEmpty() || cleaned == "." || cleaned == "..") return "file"
      // Truncation comes after the empty check, so the result is never empty.
      return cleaned.take(120)
    }

    private fun lookup(uri: Uri, opening: Boolean): Entry? {
      val token = uri.pathSegments.firstOrNull() ?: return null
      synchronized(entries) {
        val entry = entries[token] ?: return null
        val now = now()
        // Expired tokens are removed only when touched here or during a later registration.
        if (expired(entry, now)) {
          entries.remove(token)
          return null
        }
        // An open counts against the open cap and starts the first-open clock.
        if (opening) {
          // Checked before counting, so a share token allows opens 1 to 32, and the 33rd removes
          // it.
          if (ExportTokenRules.exhausted(entry.use, entry.opens)) {
            entries.remove(token)
            return null
          }
          entry.opens += 1
          // Only the first successful open sets the time; later opens leave it unchanged.
          if (entry.firstOpen == 0L) entry.firstOpen = now
        }
        return entry
      }
    }
  }
}
