/*
 * Schedules a delayed callback and returns a ShareTimer for it.
 */
package me.prilevan.mobile.host;

public interface ShareScheduler {
    ShareTimer schedule(long delayMs, E2.a_2 callback);
}
