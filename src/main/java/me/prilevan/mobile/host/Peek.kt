/*
 * The three outcomes of a peek: empty, unreadable, or a clip with details.
 */
package me.prilevan.mobile.host

sealed class Peek {
    object Empty : Peek()
    object Unreadable : Peek()
    data class Clip(val label: String?, val firstMime: String?, val timeMs: Long) : Peek()
}
