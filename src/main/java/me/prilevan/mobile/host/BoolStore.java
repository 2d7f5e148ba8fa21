/*
 * Reads and writes boolean values by string key behind an interface.
 */
package me.prilevan.mobile.host;

public interface BoolStore {
    boolean get(String key);

    void put(String key, boolean value);
}
