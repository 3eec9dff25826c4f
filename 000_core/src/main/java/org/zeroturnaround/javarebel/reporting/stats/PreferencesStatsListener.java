package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.PrefixedStats;

/**
 * Keeps the items of one type in the preferences, under the type's prefix, until the statistics
 * that carry them are sent. The keys kept are listed under the prefix's "keys" entry.
 */
class PreferencesStatsListener implements StatisticsCollector.ItemAddedListener {

  private final Preferences prefs;
  private final String type;

  PreferencesStatsListener(Preferences prefs, String type) {
    this.prefs = prefs;
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public synchronized void itemAdded(String key, String value) {
    String keys = prefs.get(type + ".keys", "");
    if (!("," + keys + ",").contains("," + key + ","))
      prefs.put(type + ".keys", keys.length() == 0 ? key : keys + "," + key);
    prefs.put(type + "." + key, value);
  }

  static Map<String, String> getStats(Preferences prefs, String type) {
    return PrefixedStats.get(prefs, type + ".");
  }

  static void clear(Preferences prefs, String type) {
    PrefixedStats.clear(prefs, type + ".");
  }
}
