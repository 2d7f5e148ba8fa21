/*
 * Receives one ActivityOutcome per call through outcome().
 */
package me.prilevan.mobile.host;

public interface ShareHook {
    void outcome(ActivityOutcome outcome);
}
