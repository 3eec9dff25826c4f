package org.zeroturnaround.javarebel.preferences;

/**
 * The agent's and the IDE plug-ins' stored settings: one file per folder, shared by the processes
 * that use the folder (see {@link PreferencesFactory}).
 */
public interface Preferences {

  String get(String key);

  String get(String key, String def);

  void put(String key, String value);

  byte[] getBytes(String key);

  byte[] getBytes(String key, byte[] def);

  void putBytes(String key, byte[] value);

  void remove(String key);

  void clear();

  boolean getBoolean(String key, boolean def);

  void putBoolean(String key, boolean value);

  void putLong(String key, long value);

  /** Runs the operation (e.g. a {@link PreferencesTransaction}) as one transaction on the stored values. */
  void run(PreferencesOperation operation);

  /** The stored values as they are now. */
  PreferencesSnapshot snapshot();
}
