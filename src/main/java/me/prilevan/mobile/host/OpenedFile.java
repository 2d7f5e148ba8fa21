/*
 * Represents an opened file with a name, a possibly null size and an input stream, and is
 * Closeable.
 */
package me.prilevan.mobile.host;

import java.io.Closeable;
import java.io.InputStream;

public interface OpenedFile extends Closeable {
    String getName();

    Long getSize();

    InputStream input();
}
