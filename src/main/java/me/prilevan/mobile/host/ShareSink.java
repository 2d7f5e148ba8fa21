/*
 * Consumes ShareAction values one at a time through run().
 */
package me.prilevan.mobile.host;

public interface ShareSink {
    void run(ShareAction action);
}
