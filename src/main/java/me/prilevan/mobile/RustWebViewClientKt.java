/*
 * Holds one shared pattern whose text matches ranges like bytes=0-499 or bytes=500-.
 */
package me.prilevan.mobile;

public final class RustWebViewClientKt {
    public static final kotlin.text.Regex BYTES_RANGE_PATTERN = new kotlin.text.Regex("bytes=\\d+-\\d*");
}
