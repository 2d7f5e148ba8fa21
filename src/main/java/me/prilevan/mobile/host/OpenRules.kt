/*
 * Decides whether a received file may be opened by a tap, and which MIME type to give it. blocked
 * rejects a file when either its type or its name's extension is in a dangerous set. mimeFor
 * derives a type from the extension through a caller-supplied lookup and checks the lookup's
 * answer before using it.
 */
package me.prilevan.mobile.host

import java.util.Locale

// Which received files must never hand themselves to another program by a tap.
// A paired peer controls the bytes, the name and therefore the MIME, so both
// the type and the extension are checked against a known-dangerous set.
object OpenRules {
    private val BLOCKED_TYPES = setOf(
        "application/vnd.android.package-archive",
        "text/html",
        "application/xhtml+xml",
        "image/svg+xml",
        "multipart/related",
    )

    private val BLOCKED_EXTENSIONS = setOf(
        "apk", "apks", "xapk", "apkm",
        "html", "htm", "xhtml", "shtml",
        "svg", "svgz",
        "mht", "mhtml",
    )

    /**
     * Takes the text after the last dot, lowercased: "a.tar.GZ" gives "gz", ".svg" gives "svg",
     * and both "README" and "x." give "".
     */
    fun extension(name: String): String {
        val dot = name.lastIndexOf('.')
        return if (dot < 0 || dot == name.length - 1) "" else name.substring(dot + 1).lowercase()
    }

    /**
     * The type is lowercased and any parameters after ';' are cut off, so "Text/HTML;
     * charset=utf-8" is blocked. Either check alone is enough, so "page.html" sent as "text/plain"
     * is blocked too.
     */
    fun blocked(name: String, mime: String): Boolean =
        mime.lowercase().substringBefore(';').trim() in BLOCKED_TYPES ||
            extension(name) in BLOCKED_EXTENSIONS

    // The type the lookup gives for the name's extension; an unknown or a
    // malformed answer yields application/octet-stream.
    fun mimeFor(name: String, lookup: (String) -> String?): String {
        // A name with no usable extension never reaches the lookup.
        val fromSystem = extension(name).takeIf { it.isNotEmpty() }?.let(lookup)
        // Only a non-empty answer of at most 100 characters that contains a slash is used.
        return if (fromSystem != null && fromSystem.isNotEmpty() && fromSystem.length <= 100 && '/' in fromSystem) {
            fromSystem.lowercase()
        } else {
            "application/octet-stream"
        }
    }
}
