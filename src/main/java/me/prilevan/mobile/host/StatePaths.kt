/*
 * Confines absolute paths from callers to directories under the app's no-backup state root. Before
 * touching the filesystem it rejects null, anything over 4096 chars, embedded NUL characters and
 * relative paths. anyInside canonicalizes the deepest existing ancestor and checks it against the
 * root. file canonicalizes only the parent, checks it against the given directory and then
 * rebuilds the leaf name.
 */
package me.prilevan.mobile.host

import android.content.Context
import java.io.File
import java.nio.file.Files

// Resolves and confines paths to the app's no-backup state directory.
class StatePaths(context: Context) {
    private val stateRoot = File(context.noBackupFilesDir, "prilevan").canonicalFile
    val incoming = File(stateRoot, "incoming")
    val outgoing = File(stateRoot, "outgoing")

    /**
     * Compares path strings, so both arguments must already be canonical; appending the separator
     * keeps a sibling such as prilevan2 from matching prilevan.
     */
    private fun inside(root: File, target: File): Boolean =
        target == root || target.path.startsWith(root.path + File.separator)

    // Accepts paths whose trailing entries are already absent by resolving the nearest existing ancestor.
    fun anyInside(raw: String?): File? {
        if (raw == null || raw.length > 4096 || raw.indexOf('\u0000') >= 0) return null
        var candidate: File? = File(raw)
        if (!candidate!!.isAbsolute) return null
        while (candidate != null && !candidate.exists()) candidate = candidate.parentFile
        val canonical = candidate?.let {
            try {
                it.canonicalFile
            } catch (_: Exception) {
                null
            }
        }
        return canonical?.takeIf { inside(stateRoot, it) }
    }

    fun file(dir: File, raw: String?): File? {
        if (raw == null || raw.length > 4096 || raw.indexOf('\u0000') >= 0) return null
        val target = File(raw)
        if (!target.isAbsolute) return null
        val name = target.name
        // Rejecting "." and ".." as the leaf keeps the literal append from stepping out of the
        // checked parent.
        if (name.isEmpty() || name == "." || name == "..") return null
        // Only the parent is canonicalized; the final component is appended literally.
        val parent = try {
            target.parentFile?.canonicalFile
        } catch (_: Exception) {
            null
        } ?: return null
        val canonicalRoot = try {
            dir.canonicalFile
        } catch (_: Exception) {
            return null
        }
        if (!inside(canonicalRoot, parent)) return null
        val final = File(parent, name)
        // A leaf that is a symlink is rejected.
        return final.takeIf { !Files.isSymbolicLink(it.toPath()) }
    }
}
