package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * The debugger statistics kept in the preferences (keys "debugger.*", listed under "debugger.keys") until the
 * statistics that carry them are sent.
 */
public class DebuggerUtil {

  private static final String PREFIX = "debugger.";

  public static Map<String, String> getDebuggerStats(Preferences prefs) {
    return PrefixedStats.get(prefs, PREFIX);
  }

  public static void notifyStatsSentSuccessfully(Preferences prefs) {
    PrefixedStats.clear(prefs, PREFIX);
  }
}
