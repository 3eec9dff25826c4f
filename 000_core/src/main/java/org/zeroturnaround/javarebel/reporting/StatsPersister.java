package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Keeps the JVM's statistics properties in the preferences (under "vm-stats.") so the IDE can
 * send them later.
 */
public class StatsPersister {

  private static final String PREFIX = "vm-stats.";
  private static final String KEYS = PREFIX + "keys";

  private final Preferences preferences;

  public StatsPersister(Preferences preferences) {
    this.preferences = preferences;
  }

  public synchronized void store(Map<String, ?> properties) {
    for (String key : load().keySet())
      preferences.remove(PREFIX + key);
    StringBuilder keys = new StringBuilder();
    for (Map.Entry<String, ?> e : properties.entrySet()) {
      if (e.getValue() == null || e.getKey().indexOf('\n') >= 0)
        continue;
      preferences.put(PREFIX + e.getKey(), String.valueOf(e.getValue()));
      keys.append(keys.length() == 0 ? "" : "\n").append(e.getKey());
    }
    preferences.put(KEYS, keys.toString());
  }

  public synchronized Map<String, Object> load() {
    Map<String, Object> result = new HashMap<String, Object>();
    for (String key : preferences.get(KEYS, "").split("\n")) {
      String value = key.length() == 0 ? null : preferences.get(PREFIX + key);
      if (value != null)
        result.put(key, value);
    }
    return result;
  }
}
