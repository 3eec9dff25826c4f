package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Keeps the Spring features seen (type "spring") in the preferences until the statistics are sent.
 */
public class SpringStatsListener extends PreferencesStatsListener {

  private static final String TYPE = "spring";

  public SpringStatsListener(Preferences prefs) {
    super(prefs, TYPE);
  }

  public static Map<String, String> getSpringStats(Preferences prefs) {
    return getStats(prefs, TYPE);
  }

  public static void notifyStatsSentSuccessfully(Preferences prefs) {
    clear(prefs, TYPE);
  }
}
