package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Kinds of notification that a renderer may treat on their own. The command is the link (href) a
 * notification's text uses to stop notifications of its type ("Don't show this again").
 */
public enum NotificationType {
    JREBEL_MISSING_IN_LAUNCH, NEW_PLUGIN_VERSION_AVAILABLE;

    public final String command = "disableNotification:" + name();
}
