/*
 * Supplies the current time as a long through now().
 */
package me.prilevan.mobile.host;

public interface ShareClock {
    long now();
}
