/*
 * Abstracts a single boolean query, interactive(), behind an interface.
 */
package me.prilevan.mobile.host;

public interface PowerSource {
    boolean interactive();
}
