package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation;

/**
 * A count or other int setting, stored as decimal text.
 */
public class IntegerPreference extends TypedPreference<Integer> {

  public IntegerPreference(Preferences prefs, String key, Integer defaultValue) {
    super(prefs, key, defaultValue);
  }

  @Override
  Integer parse(String text) {
    return Integer.valueOf(text.trim());
  }

  /**
   * Adds one to the value (to the default where none is stored, to 0 where that is null too), read
   * and written in one transaction, so that processes sharing the store count every call.
   */
  public void increment() {
    prefs.run(new PreferencesOperation() {
      @Override
      protected void execute(PreferencesMap map) {
        Integer value = toValue(map.get(key));
        map.put(key, String.valueOf(value == null ? 1 : value + 1));
      }
    });
  }
}
