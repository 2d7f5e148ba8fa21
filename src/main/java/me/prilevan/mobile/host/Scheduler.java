/*
 * Schedules an E2.a_2 callback after a delay in milliseconds and returns an E2.a_2.
 */
package me.prilevan.mobile.host;

public interface Scheduler {
    E2.a_2 schedule(long delayMs, E2.a_2 callback);
}
