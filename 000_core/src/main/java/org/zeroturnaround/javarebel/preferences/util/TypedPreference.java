package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * One setting of a {@link Preferences} store, read and written as a typed value. A setting never
 * stored (or stored as text that does not parse) reads as the default it was asked with, which may
 * be null; {@link #isPresent()} tells whether it is stored at all.
 */
public abstract class TypedPreference<T> {

  protected final Preferences prefs;
  protected final String key;
  private final T defaultValue;

  TypedPreference(Preferences prefs, String key, T defaultValue) {
    this.prefs = prefs;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  /** @throws NumberFormatException if the text is no value of this type */
  abstract T parse(String text);

  T toValue(String text) {
    if (text == null)
      return defaultValue;
    try {
      return parse(text);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public T getValue() {
    return toValue(prefs.get(key));
  }

  /** Stores the value; null removes the setting. */
  public void setValue(T value) {
    if (value == null)
      prefs.remove(key);
    else
      prefs.put(key, String.valueOf(value));
  }

  public boolean isPresent() {
    return prefs.get(key) != null;
  }

  public void remove() {
    prefs.remove(key);
  }
}
