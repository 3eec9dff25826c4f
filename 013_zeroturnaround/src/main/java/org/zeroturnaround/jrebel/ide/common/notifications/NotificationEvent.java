package org.zeroturnaround.jrebel.ide.common.notifications;

public enum NotificationEvent {
    /** A renderer has been handed the notification. */
    SHOWN
}
