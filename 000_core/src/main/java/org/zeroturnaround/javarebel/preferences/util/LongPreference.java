package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * A whole-number setting such as a time in milliseconds, stored as decimal text.
 */
public class LongPreference extends TypedPreference<Long> {

  public LongPreference(Preferences prefs, String key, Long defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  Long parse(String text) {
    return Long.valueOf(text.trim());
  }
}
