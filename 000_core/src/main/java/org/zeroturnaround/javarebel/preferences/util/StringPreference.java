package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * A text setting, stored as it is.
 */
public class StringPreference extends TypedPreference<String> {

  public StringPreference(Preferences prefs, String key, String defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  String parse(String text) {
    return text;
  }
}
