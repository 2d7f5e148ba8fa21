/*
 * Schedules a Function0 callback after a delay in milliseconds and returns a Function0.
 */
package me.prilevan.mobile.host;

public interface Scheduler {
    kotlin.jvm.functions.Function0<kotlin.Unit> schedule(long delayMs, kotlin.jvm.functions.Function0<kotlin.Unit> callback);
}
