package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Gives typed access to the settings of the store that {@link #getPrefs()} returns.
 */
public abstract class PreferenceAdapterFactory {

  public abstract Preferences getPrefs();

  public BooleanPreference getBooleanPref(String key, Boolean defaultValue) {
    return new BooleanPreference(getPrefs(), key, defaultValue);
  }

  public StringPreference getStringPref(String key, String defaultValue) {
    return new StringPreference(getPrefs(), key, defaultValue);
  }

  public IntegerPreference getIntegerPref(String key, Integer defaultValue) {
    return new IntegerPreference(getPrefs(), key, defaultValue);
  }

  public LongPreference getLongPref(String key, Long defaultValue) {
    return new LongPreference(getPrefs(), key, defaultValue);
  }
}
