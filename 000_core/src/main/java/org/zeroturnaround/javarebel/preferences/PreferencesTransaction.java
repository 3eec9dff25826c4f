package org.zeroturnaround.javarebel.preferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Changes collected first, then written together by {@link Preferences#run}. A null value
 * removes the key.
 */
public class PreferencesTransaction extends PreferencesOperation {

  private final Map<String, String> changes = new LinkedHashMap<String, String>();

  public void put(String key, String value) {
    changes.put(key, value);
  }

  public void putInt(String key, int value) {
    changes.put(key, String.valueOf(value));
  }

  public void putLong(String key, long value) {
    changes.put(key, String.valueOf(value));
  }

  public void remove(String key) {
    changes.put(key, null);
  }

  @Override
  protected void execute(PreferencesMap map) {
    for (Map.Entry<String, String> change : changes.entrySet())
      map.put(change.getKey(), change.getValue());
  }
}
