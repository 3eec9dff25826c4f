/*
 * Decides whether to announce the revised remote server feature and, if so, schedules a recurring
 * licensing-area notification. The check reads a stored preference flag and requires remoting
 * projects plus a licensing status that has a valid license type or a server connection failure.
 * It then writes the flag back. A sent notification appears after a 3-hour delay, stays up to 13
 * minutes and starts fading after 3. Its condition re-reads the same flag each time, so the notice
 * is dropped once the flag reads "true".
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RemotingNotifier {

  /**
   * Preference key shared by the decision check and the display condition; its stored value is the
   * string "true" or "false".
   */
  protected static final String CLICKED_WELCOME_REMOTE2 = "promotion.eclipse-welcome-remote2.clicked";

  public static void showWelcomeToRemote2Notification(boolean hasRemotingProjects) {
    // Uses the last licensing status recorded by Watcher, which may be null; in that case the
    // check returns false.
    if (shouldShowWelcomeToRemote2Notification(hasRemotingProjects, Watcher.getLastLicensingStatus())) {
      final String message =
          "JRebel remote server feature has been revised and updated. Please refer to the <a href=\"http://www.vendor.example/software/jrebel/learn/remote-migration/?promotion.eclipse-welcome-remote2\">migration guide</a> for details and configuration instructions.";

      UserNotifications.getInstance().startNotification(Repeat.RECURRING, Area.LICENSING, Level.INFO)
          .setMessage(new HtmlMessageProducer("Remote server support upgraded", message))
          .immediate()
          .setDelayBeforeShow(TimeAmount.hours(3).toMilliseconds()) // 3 hours
          .setTimeToShowInMilliseconds(TimeAmount.minutes(13).toMilliseconds()) // 13 minutes
          .setTimeToStartFadeoff(TimeAmount.minutes(3).toMilliseconds()) // 3 minutes
          .setCondition(new WelcomeToRemote2NotificationCondition())
          .send();
    }
  }

  protected static boolean shouldShowWelcomeToRemote2Notification(boolean hasRemotingProjects, LicensingStatus licensingStatus) {
    // A missing key defaults to "false", so a first run counts as not clicked.
    boolean clickedWelcomeNotification = Boolean.valueOf(JRebelLicensingCLI.getPreferences().get(CLICKED_WELCOME_REMOTE2, "false"));
    boolean result = !clickedWelcomeNotification &&
        hasRemotingProjects &&
        licensingStatus != null &&
        (licensingStatus.hasValidLicenseType() || licensingStatus.isLicenseServerConnectionFailure());

    // set preferences
    JRebelLicensingCLI.getPreferences().put(CLICKED_WELCOME_REMOTE2, String.valueOf(!result));

    return result;
  }

  private static class WelcomeToRemote2NotificationCondition implements UserNotificationCondition {
    @Override
    public boolean isNotificationValid(UserNotifications source, Notification notification) {
      // Called with no default, so an absent key reads as null and the notification stays valid.
      return !"true".equals(JRebelLicensingCLI.getPreferences().get(CLICKED_WELCOME_REMOTE2));
    }
  }
}
