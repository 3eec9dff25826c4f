package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;

/**
 * Told of each notification that an agent posts to a {@link NotificationServer}.
 */
public interface NotificationListener {
    void notificationReceived(IDENotificationType type, IDENotificationLevel level, String title, String message);
}
