package org.zeroturnaround.javarebel.preferences;

import java.util.Map;

/**
 * Changes made together in one transaction of a {@link Preferences} store.
 */
public abstract class PreferencesOperation {

  protected abstract void execute(PreferencesMap map);

  final void execute(Map<String, byte[]> data) {
    execute(new PreferencesMap(data));
  }

  /** The stored values, as the transaction sees them. A null value removes the key. */
  public static class PreferencesMap {
    private final Map<String, byte[]> data;

    PreferencesMap(Map<String, byte[]> data) {
      this.data = data;
    }

    public String get(String key) {
      return FilePreferences.toString(data.get(key));
    }

    public String get(String key, String def) {
      String value = get(key);
      return value != null ? value : def;
    }

    public void put(String key, String value) {
      putBytes(key, FilePreferences.toBytes(value));
    }

    public byte[] getBytes(String key) {
      return data.get(key);
    }

    public void putBytes(String key, byte[] value) {
      if (value == null)
        data.remove(key);
      else
        data.put(key, value);
    }

    public void remove(String key) {
      data.remove(key);
    }

    Map<String, String> toStrings() {
      Map<String, String> values = new java.util.HashMap<String, String>();
      for (Map.Entry<String, byte[]> e : data.entrySet())
        values.put(e.getKey(), FilePreferences.toString(e.getValue()));
      return values;
    }
  }
}
