/*
 * Lets callers branch exhaustively over taken content: text, a file list, or loss.
 */
package me.prilevan.mobile.host

/** What taking received content produced: text, files, or nothing because it was lost. */
sealed class TakeResult {
    class Text(val text: String) : TakeResult()
    class Files(val items: List<FileInfo>) : TakeResult()
    object Lost : TakeResult()
}
