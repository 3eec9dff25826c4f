package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * {@link Preferences} kept in a {@link FileStore}.
 */
class FilePreferences implements Preferences {

  private final FileStore store;

  FilePreferences(File file) {
    this.store = new FileStore(file);
  }

  public String get(String key) {
    return toString(store.get(key));
  }

  public String get(String key, String def) {
    String value = get(key);
    return value != null ? value : def;
  }

  public void put(String key, String value) {
    putBytes(key, toBytes(value));
  }

  public byte[] getBytes(String key) {
    return store.get(key);
  }

  public byte[] getBytes(String key, byte[] def) {
    byte[] value = store.get(key);
    return value != null ? value : def;
  }

  public void putBytes(String key, byte[] value) {
    if (value == null)
      store.remove(key);
    else
      store.put(key, value);
  }

  public void remove(String key) {
    store.remove(key);
  }

  public void clear() {
    store.clear();
  }

  public boolean getBoolean(String key, boolean def) {
    String value = get(key);
    return value != null ? Boolean.parseBoolean(value) : def;
  }

  public void putBoolean(String key, boolean value) {
    put(key, String.valueOf(value));
  }

  public void putLong(String key, long value) {
    put(key, String.valueOf(value));
  }

  public PreferencesSnapshot snapshot() {
    final java.util.Map<String, String> values = new java.util.HashMap<String, String>();
    store.runTransaction(new PreferencesOperation() {
      protected void execute(PreferencesMap map) {
        values.putAll(map.toStrings());
      }
    });
    return new PreferencesSnapshot(values);
  }

  public void run(PreferencesOperation operation) {
    store.runTransaction(operation);
  }

  static String toString(byte[] bytes) {
    try {
      return bytes == null ? null : new String(bytes, FileStore.STORE_ENCODING);
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  static byte[] toBytes(String value) {
    try {
      return value == null ? null : value.getBytes(FileStore.STORE_ENCODING);
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
