package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * One user notification, built with {@link UserNotifications#startNotification} and handed to the
 * IDE's renderers when due.
 */
public class Notification {
    private final UserNotifications owner;
    private final Repeat repeat;
    private final Area area;
    private final Level level;
    private NotificationType type;
    private HtmlMessageProducer message;
    private boolean immediate;
    private long delayBeforeShow;
    private long delayBeforeRecurringShow = -1;
    private long timeToShowInMilliseconds;
    private long timeToStartFadeoff;
    private UserNotificationCondition condition;
    private boolean unavoidable;
    private final List<UserNotificationEventListener> stateListeners = new CopyOnWriteArrayList<UserNotificationEventListener>();

    Notification(UserNotifications owner, Repeat repeat, Area area, Level level) {
        this.owner = owner;
        this.repeat = repeat;
        this.area = area;
        this.level = level;
    }

    public Repeat getRepeat() { return repeat; }
    public Area getArea() { return area; }
    public Level getLevel() { return level; }
    public NotificationType getType() { return type; }
    public HtmlMessageProducer getMessage() { return message; }
    public long getTimeToShowInMilliseconds() { return timeToShowInMilliseconds; }
    public long getTimeToStartFadeoff() { return timeToStartFadeoff; }
    /** Shown even where the user turned notifications off; its condition alone limits it. */
    public boolean isUnavoidable() { return unavoidable; }

    /** Delay before the first showing: none when immediate. */
    long getFirstDelay() {
        return immediate ? 0 : delayBeforeShow;
    }

    /** Delay between showings of a recurring notification. */
    long getRecurringDelay() {
        return delayBeforeRecurringShow >= 0 ? delayBeforeRecurringShow : delayBeforeShow;
    }

    boolean isValid() {
        return condition == null || condition.isNotificationValid(owner, this);
    }

    void fire(NotificationEvent event) {
        for (UserNotificationEventListener l : stateListeners) {
            l.onNotificationEvent(event, owner, this);
        }
    }

    public class Builder {
        public Builder setMessage(HtmlMessageProducer message) { Notification.this.message = message; return this; }
        public Builder setType(NotificationType type) { Notification.this.type = type; return this; }
        /** Show the first time without waiting for the delay. */
        public Builder immediate() { immediate = true; return this; }
        public Builder setDelayBeforeShow(long millis) { delayBeforeShow = millis; return this; }
        public Builder setDelayBeforeRecurringShow(long millis) { delayBeforeRecurringShow = millis; return this; }
        public Builder setTimeToShowInMilliseconds(long millis) { timeToShowInMilliseconds = millis; return this; }
        public Builder setTimeToStartFadeoff(long millis) { timeToStartFadeoff = millis; return this; }
        public Builder setCondition(UserNotificationCondition c) { condition = c; return this; }
        public Builder addStateListener(UserNotificationEventListener l) { stateListeners.add(l); return this; }
        public Builder setUnavoidable() { unavoidable = true; return this; }

        public Notification send() {
            owner.schedule(Notification.this, getFirstDelay());
            return Notification.this;
        }
    }
}
