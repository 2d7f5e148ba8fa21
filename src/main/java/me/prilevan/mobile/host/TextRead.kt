/*
 * Lets callers branch exhaustively over a text read: text, none, or denial.
 */
package me.prilevan.mobile.host

/** The outcome of reading text: the text, no text present, or access denied. */
internal sealed class TextRead {
    class Text(val text: String) : TextRead()
    object NoText : TextRead()
    object Denied : TextRead()
}
