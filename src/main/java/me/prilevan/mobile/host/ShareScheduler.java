/*
 * Schedules a delayed callback and returns a ShareTimer for it.
 */
package me.prilevan.mobile.host;

public interface ShareScheduler {
    ShareTimer schedule(long delayMs, kotlin.jvm.functions.Function0<kotlin.Unit> callback);
}
