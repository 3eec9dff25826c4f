package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Points a new user, once per installation, to the support dialog.
 */
public class SupportDialogOnboardingNotifier {
  static final String SHOWN_PREF = "ide.support-dialog-onboarding.shown";

  public static void show() {
    BooleanPreference shown = PreferencesWrapper.getInstance().getBooleanPref(SHOWN_PREF, false);
    if (shown.getValue()) {
      return;
    }
    shown.setValue(true);
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(new HtmlMessageProducer("JRebel support",
            "Questions or trouble? <a href=\"openSupportDialog\">Contact support</a> right from the IDE."))
        .immediate()
        .send();
  }
}
