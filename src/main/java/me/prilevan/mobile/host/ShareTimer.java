/*
 * Handle returned by ShareScheduler, offering only cancel().
 */
package me.prilevan.mobile.host;

public interface ShareTimer {
    void cancel();
}
