package org.zeroturnaround.javarebel;

/**
 * Tells the IDE about the agent's events: a message with a title, a level and a type, posted to the
 * IDE's notification server.
 */
public interface IDENotifications {

  enum IDENotificationLevel {
    INFO, WARN, ERROR
  }

  enum IDENotificationType {
    /** The agent found a rebel.xml: the project is configured. */
    CONFIGURED_CALLBACK,
    /** The agent started in the application. */
    STARTED_CALLBACK,
    /** A class or resource was reloaded (an ERROR level tells of a failed reload). */
    RELOAD_CALLBACK,
    LICENSE_SERVER
  }

  void notify(String title, String message, IDENotificationLevel level, IDENotificationType type);
}
