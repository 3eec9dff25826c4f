package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Tells the user, once, that the plug-in switched the IDE to the newer JRebel agent. The start
 * sequence sets whether a switch happened before it calls show.
 */
public class UpgradeToJRebel7Notifier {
  private static volatile boolean validUpgrader;

  public static void setValidUpgrader(boolean switched) {
    validUpgrader = switched;
  }

  public static void show() {
    if (!validUpgrader) {
      return;
    }
    validUpgrader = false;
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
        .setMessage(new HtmlMessageProducer("JRebel agent upgraded",
            "Your applications now start with the new JRebel agent. The previous agent can still be chosen in the JRebel settings."))
        .immediate()
        .send();
  }
}
