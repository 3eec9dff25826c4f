package org.zeroturnaround.jrebel.client.preferences;

/**
 * Flags of the IDE's start kept in the preferences ({@link PreferencesWrapper}).
 */
public class PreferencesHelper {

  private static final String IDE_STARTUP_SETTINGS_VISITED_WHILE_ACTIVATED = "ide.startup-settings.visited-while-activated";

  /**
   * @return whether the user, with JRebel activated, has already been shown the IDE's startup
   *         settings (or has reloaded or synced, which shows they work)
   */
  public static boolean hasVisitedIdeStartupSettingsWhileActivated() {
    return PreferencesWrapper.getInstance().getBooleanPref(IDE_STARTUP_SETTINGS_VISITED_WHILE_ACTIVATED, false).getValue();
  }

  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    PreferencesWrapper.getInstance().getBooleanPref(IDE_STARTUP_SETTINGS_VISITED_WHILE_ACTIVATED, false).setValue(true);
  }
}
