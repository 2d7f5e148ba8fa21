/*
 * Abstracts clearing, peeking, reading text from and writing to the clipboard; write may throw
 * InterruptedException.
 */
package me.prilevan.mobile.host;

public interface ClipboardAccess {
    boolean clear();

    Peek peek();

    TextRead readText();

    boolean write(String label, String text) throws InterruptedException;
}
