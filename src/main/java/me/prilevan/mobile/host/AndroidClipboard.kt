/*
 * Implements ClipboardAccess on the system ClipboardManager, turning a missing service or any
 * thrown exception into a fallback result (Unreadable, Denied or false) rather than letting it
 * propagate. peek reads only the clip description, readText reads the first item's plain text,
 * clear empties the clip, and write builds a marked clip and hands it to setOnMain.
 */
package me.prilevan.mobile.host

import android.content.ClipboardManager
import android.content.Context

/**
 * [ClipboardAccess] backed by the system [ClipboardManager].
 */
internal class AndroidClipboard(
    private val context: Context,
) : ClipboardAccess {
    /**
     * Looked up on every call; null when the service is missing or of another type.
     */
    private fun manager(): ClipboardManager? =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

    override fun peek(): Peek {
        val cb = manager() ?: return Peek.Unreadable
        return try {
            val description = cb.primaryClipDescription
            when {
                // No description: either empty, or a clip that can't be read.
                description == null -> if (cb.hasPrimaryClip()) Peek.Unreadable else Peek.Empty

                else ->

                    Peek.Clip(
                        label = description.label?.toString(),
                        firstMime = if (description.mimeTypeCount > 0) description.getMimeType(0) else null,
                        timeMs = description.timestamp,
                    )
            }
        } catch (_: Exception) {
            // Any exception during the description read is reported as unreadable, not as empty.
            Peek.Unreadable
        }
    }

    override fun readText(): TextRead {
        val cb = manager() ?: return TextRead.Denied
        return try {
            // No clip at all means NoText, while a clip that is null or has no items means Denied.
            if (!cb.hasPrimaryClip()) return TextRead.NoText
            val clip = cb.primaryClip ?: return TextRead.Denied
            if (clip.itemCount == 0) return TextRead.Denied
            // Only the first item's plain text counts; coerceToText is not used,
            // so an image, URI or intent reads as no text.
            val text = clip.getItemAt(0).text?.toString()
            if (text.isNullOrEmpty()) TextRead.NoText else TextRead.Text(text)
        } catch (_: Exception) {
            TextRead.Denied
        }
    }

    override fun clear(): Boolean {
        val cb = manager() ?: return false
        return try {
            cb.clearPrimaryClip()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The interruption is not caught here and passes to the caller.
     */
    @Throws(InterruptedException::class)
    override fun write(label: String, text: String): Boolean {
        val cb = manager() ?: return false
        return setOnMain(cb, markedClip(label, text))
    }
}
