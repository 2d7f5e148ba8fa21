/*
 * Decides whether a string is a printable-ASCII https link whose host is exactly HOST, and sets
 * how long and how large a captured link may be.
 */
package me.prilevan.mobile.host

/**
 * Which intents are paste-links, and how long a capture is worth keeping.
 *
 * Exact host, not a suffix.
 */
object LinkRules {
    const val HOST = "pair.example"

    /** A captured link older than this is as good as none. */
    const val LIFETIME_MS = 60_000L

    /** Longest accepted link, in UTF-16 units. */
    const val MAX = 2048

    private const val SCHEME_PREFIX = "https://"

    fun accepts(link: String?): Boolean {
        if (link == null || link.length > MAX) return false
        // Printable ASCII only: no spaces, controls or non-ASCII characters.
        if (link.any { it.code !in 0x21..0x7e }) return false
        if (!link.startsWith(SCHEME_PREFIX)) return false
        val rest = link.substring(SCHEME_PREFIX.length)
        val end = rest.indexOfAny(charArrayOf('/', '?', '#'))
        return (if (end < 0) rest else rest.substring(0, end)) == HOST
    }
}
