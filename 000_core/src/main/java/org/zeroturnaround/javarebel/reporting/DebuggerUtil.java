package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * The debugger statistics kept in the preferences (keys "debugger.*", listed under "debugger.keys") until the
 * statistics that carry them are sent.
 */
public class DebuggerUtil {

  private static final String PREFIX = "debugger.";

  public static Map<String, String> getDebuggerStats(Preferences prefs) {
    Map<String, String> result = new HashMap<String, String>();
    for (String key : prefs.get(PREFIX + "keys", "").split(",")) {
      String value = key.length() == 0 ? null : prefs.get(PREFIX + key);
      if (value != null)
        result.put(key, value);
    }
    return result;
  }

  public static void notifyStatsSentSuccessfully(Preferences prefs) {
    for (String key : getDebuggerStats(prefs).keySet())
      prefs.remove(PREFIX + key);
    prefs.remove(PREFIX + "keys");
  }
}
