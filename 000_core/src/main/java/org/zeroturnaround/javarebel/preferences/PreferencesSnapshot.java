package org.zeroturnaround.javarebel.preferences;

import java.util.Map;

/**
 * The values of a {@link Preferences} store at one moment, to read from without further file access.
 */
public class PreferencesSnapshot {

  private final Map<String, String> values;

  PreferencesSnapshot(Map<String, String> values) {
    this.values = values;
  }

  public boolean containsKey(String key) {
    return values.containsKey(key);
  }

  public String get(String key) {
    return values.get(key);
  }

  public boolean getBoolean(String key, boolean def) {
    String value = values.get(key);
    return value != null ? Boolean.parseBoolean(value) : def;
  }

  public int getInt(String key, int def) {
    String value = values.get(key);
    try {
      return value != null ? Integer.parseInt(value.trim()) : def;
    }
    catch (NumberFormatException e) {
      return def;
    }
  }

  public long getLong(String key, long def) {
    String value = values.get(key);
    try {
      return value != null ? Long.parseLong(value.trim()) : def;
    }
    catch (NumberFormatException e) {
      return def;
    }
  }
}
