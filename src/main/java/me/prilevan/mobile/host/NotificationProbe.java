/*
 * Checks whether notifications are usable and whether a given notice was shown.
 */
package me.prilevan.mobile.host;

public interface NotificationProbe {
    boolean noticeShown(String shareId);

    boolean usable();
}
