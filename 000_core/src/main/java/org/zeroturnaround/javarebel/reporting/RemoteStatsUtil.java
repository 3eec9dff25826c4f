package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * The remote-sync statistics kept in the preferences (keys "remote-sync.*", listed under "remote-sync.keys") until the
 * statistics that carry them are sent.
 */
public class RemoteStatsUtil {

  private static final String PREFIX = "remote-sync.";

  public static Map<String, String> getStats(Preferences prefs) {
    return PrefixedStats.get(prefs, PREFIX);
  }

  public static void notifyStatsSentSuccessfully(Preferences prefs) {
    PrefixedStats.clear(prefs, PREFIX);
  }
}
