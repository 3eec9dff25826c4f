package org.zeroturnaround.jrebel.ide.common.startup;

import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;

/**
 * What the IDE remembers of the user's first steps after activation, in the IDE preferences: the
 * preference that {@link PreferencesHelper} keeps.
 */
public class StartupScenarioPreferences {

  /** Whether the user has set JRebel up for an application (or so the statistics showed) while licensed. */
  public static boolean hasVisitedIdeStartupSettingsWhileActivated() {
    return PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated();
  }

  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
  }
}
