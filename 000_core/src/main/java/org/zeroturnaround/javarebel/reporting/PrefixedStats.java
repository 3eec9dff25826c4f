package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Statistics kept in the preferences under a prefix, their keys listed under prefix + "keys", until
 * the statistics that carry them are sent.
 */
public class PrefixedStats {

  public static Map<String, String> get(Preferences prefs, String prefix) {
    Map<String, String> result = new HashMap<String, String>();
    for (String key : prefs.get(prefix + "keys", "").split(",")) {
      String value = key.length() == 0 ? null : prefs.get(prefix + key);
      if (value != null)
        result.put(key, value);
    }
    return result;
  }

  public static void clear(Preferences prefs, String prefix) {
    for (String key : get(prefs, prefix).keySet())
      prefs.remove(prefix + key);
    prefs.remove(prefix + "keys");
  }
}
