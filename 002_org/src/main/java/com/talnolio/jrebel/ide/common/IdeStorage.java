/*
 * A string key-value store. Subclasses implement getString and setString, and every typed getter
 * and setter plus the format version convert to and from strings through those two methods. A null
 * from getString means the key is absent, which the getters turn into their default value.
 */
package com.talnolio.jrebel.ide.common;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;

public abstract class IdeStorage {
  public static final String KEY_FORMAT_VERSION = "com.talnolio.jrebel.FormatVersion";
  public static final String KEY_SYNC_ON_BUILD_TO_REMOTE_SERVERS = "com.talnolio.jrebel.remoting.SyncOnBuild";

  public static final String KEY_DELETE_UNINDEXED_FILES = "com.talnolio.jrebel.remoting.DeleteUnindexedFiles";
  
  public abstract String getString(String key);
  public abstract void setString(String key, String value);
  
  /**
   * Entries are written one setString call at a time in the map's iteration order, null values
   * included.
   */
  public void setStrings(@NotNull Map<String, String> items) {
    for (Map.Entry<String, String> entry : items.entrySet()) {
      setString(entry.getKey(), entry.getValue());
    }
  }

  @NotNull
  public Version getFormatVersion() {
    // A missing key is treated as format version 0.0.0.
    String currentVersionString = getString(KEY_FORMAT_VERSION);
    if (currentVersionString != null) {
      return new Version(currentVersionString);
    } else {
      return new Version("0.0.0");
    }
  }
  
  public void setFormatVersion(@NotNull Version version) {
    setString(KEY_FORMAT_VERSION, version.toString());
  }
  
  /**
   * Only an absent key gives the default; any stored string other than "true" (ignoring case)
   * gives false.
   */
  public boolean getProperty(@NotNull String key, boolean defaultValue) {
    String string = getString(key);
    if (string == null) {
      return defaultValue;
    } else {
      return Boolean.parseBoolean(string);
    }
  }
  
  public String getProperty(@NotNull String key, String defaultValue) {
    String string = getString(key);
    if (string == null) {
      return defaultValue;
    } else {
      return string;
    }
  }

  /**
   * A stored non-numeric string, e.g. "abc", makes Integer.parseInt throw NumberFormatException
   * instead of returning the default.
   */
  public int getProperty(@NotNull String key, int defaultValue) {
    String string = getString(key);
    if (string == null) {
      return defaultValue;
    } else {
      return Integer.parseInt(string);
    }
  }

  /**
   * Values written by setProperty(key, long) read back unchanged; a non-numeric string throws
   * NumberFormatException.
   */
  public long getProperty(@NotNull String key, long defaultValue) {
    String string = getString(key);
    if (string == null) {
      return defaultValue;
    } else {
      return Long.parseLong(string);
    }
  }

  public void setProperty(@NotNull String key, boolean value) {
    setString(key, Boolean.toString(value));
  }
  
  public void setProperty(@NotNull String key, int value) {
    setString(key, Integer.toString(value));
  }

  public void setProperty(@NotNull String key, long value) {
    setString(key, Long.toString(value));
  }
}
