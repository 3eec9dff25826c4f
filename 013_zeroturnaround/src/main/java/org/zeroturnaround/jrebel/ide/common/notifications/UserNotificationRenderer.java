package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Shows a notification in the IDE; the IDE plug-in hands its own renderer to
 * {@link UserNotifications#addUserNotificationRenderer}.
 */
public interface UserNotificationRenderer {
    void render(Notification notification);
}
