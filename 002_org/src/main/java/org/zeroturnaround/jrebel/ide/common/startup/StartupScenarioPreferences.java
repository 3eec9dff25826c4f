package org.zeroturnaround.jrebel.ide.common.startup;

import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * What the IDE remembers of the user's first steps after activation, in the IDE preferences: the
 * preference that {@link PreferencesHelper} reads.
 */
public class StartupScenarioPreferences {

  private static final String PREF_STARTUP_SETTINGS_VISITED = "ide.startup-settings.visited-while-activated";

  /** Whether the user has set JRebel up for an application (or so the statistics showed) while licensed. */
  public static boolean hasVisitedIdeStartupSettingsWhileActivated() {
    return PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated();
  }

  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    PreferencesWrapper.getInstance().getBooleanPref(PREF_STARTUP_SETTINGS_VISITED, false).setValue(true);
  }
}
