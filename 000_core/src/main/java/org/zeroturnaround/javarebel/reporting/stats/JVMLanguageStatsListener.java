package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Keeps the JVM languages seen (type "jvm-language") in the preferences until the statistics are sent.
 */
public class JVMLanguageStatsListener extends PreferencesStatsListener {

  private static final String TYPE = "jvm-language";

  public JVMLanguageStatsListener(Preferences prefs) {
    super(prefs, TYPE);
  }

  public static Map<String, String> getJvmLangStats(Preferences prefs) {
    return getStats(prefs, TYPE);
  }

  public static void notifyStatsSentSuccessfully(Preferences prefs) {
    clear(prefs, TYPE);
  }
}
