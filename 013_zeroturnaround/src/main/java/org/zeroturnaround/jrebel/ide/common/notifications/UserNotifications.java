package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Schedules notifications and hands each one, when due and while its condition holds, to every
 * renderer the IDE registered. A RECURRING notification is scheduled again after its delay.
 */
public class UserNotifications {
    private static final UserNotifications instance = new UserNotifications();

    private final List<UserNotificationRenderer> renderers = new CopyOnWriteArrayList<UserNotificationRenderer>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "rebel-user-notifications");
        t.setDaemon(true);
        return t;
    });

    public static UserNotifications getInstance() {
        return instance;
    }

    public void addUserNotificationRenderer(UserNotificationRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeUserNotificationRenderer(UserNotificationRenderer renderer) {
        renderers.remove(renderer);
    }

    public Notification.Builder startNotification(Repeat repeat, Area area, Level level) {
        return new Notification(this, repeat, area, level).new Builder();
    }

    void schedule(final Notification notification, long delay) {
        scheduler.schedule(() -> show(notification), delay, TimeUnit.MILLISECONDS);
    }

    private void show(Notification notification) {
        if (!notification.isValid()) {
            return;
        }
        for (UserNotificationRenderer renderer : renderers) {
            renderer.render(notification);
        }
        if (!renderers.isEmpty()) {
            notification.fire(NotificationEvent.SHOWN);
        }
        // A recurring notification without a delay would show without pause, so it needs one.
        if (notification.getRepeat() == Repeat.RECURRING && notification.getRecurringDelay() > 0) {
            schedule(notification, notification.getRecurringDelay());
        }
    }
}
