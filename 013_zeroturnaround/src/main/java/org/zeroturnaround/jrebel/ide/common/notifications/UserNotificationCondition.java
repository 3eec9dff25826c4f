package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Asked each time a notification is due; a notification whose condition fails is dropped.
 */
public interface UserNotificationCondition {
    boolean isNotificationValid(UserNotifications source, Notification notification);
}
