/*
 * Holds one shared pattern whose text matches ranges like bytes=0-499 or bytes=500-.
 */
package me.prilevan.mobile;

public final class RustWebViewClientKt {
    public static final L2.c_2 BYTES_RANGE_PATTERN = new L2.c_2("bytes=\\d+-\\d*");
}
