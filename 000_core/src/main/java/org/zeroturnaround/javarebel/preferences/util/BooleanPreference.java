package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * A true/false setting, stored as "true" or "false".
 */
public class BooleanPreference extends TypedPreference<Boolean> {

  public BooleanPreference(Preferences prefs, String key, Boolean defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  Boolean parse(String text) {
    return Boolean.valueOf(text.trim());
  }
}
