package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * The remote-sync statistics kept in the preferences (keys "remote-sync.*", listed under "remote-sync.keys") until the
 * statistics that carry them are sent.
 */
public class RemoteStatsUtil {

  private static final String PREFIX = "remote-sync.";

  public static Map<String, String> getStats(Preferences prefs) {
    Map<String, String> result = new HashMap<String, String>();
    for (String key : prefs.get(PREFIX + "keys", "").split(",")) {
      String value = key.length() == 0 ? null : prefs.get(PREFIX + key);
      if (value != null)
        result.put(key, value);
    }
    return result;
  }

  public static void notifyStatsSentSuccessfully(Preferences prefs) {
    for (String key : getStats(prefs).keySet())
      prefs.remove(PREFIX + key);
    prefs.remove(PREFIX + "keys");
  }
}
