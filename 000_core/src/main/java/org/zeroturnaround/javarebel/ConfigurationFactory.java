package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent's settings, read when asked from the system properties, then from the settings file
 * that the IDE hands the agent (-Drebel.properties=.../jrebel.properties).
 */
public class ConfigurationFactory {

  public static final String CHECK_INTERVAL = "rebel.check_interval";
  public static final String PROPERTIES_FILE = "rebel.properties";

  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  private File file;
  private long fileStamp;
  private Properties fileProperties = new Properties();

  /** @return the value, or null where it isn't set. */
  public String getProperty(String key) {
    String value = System.getProperty(key);
    return value != null ? value : fileProperties().getProperty(key);
  }

  /** The settings file's properties, read again when the file changes; none without one. */
  private synchronized Properties fileProperties() {
    String path = System.getProperty(PROPERTIES_FILE);
    File current = path == null ? null : new File(path);
    long stamp = current == null ? 0 : current.lastModified();
    if (current == null ? file != null : !current.equals(file) || stamp != fileStamp) {
      Properties read = new Properties();
      if (stamp != 0) {
        try (InputStream in = new FileInputStream(current)) {
          read.load(in);
        }
        catch (IOException e) {
          // unreadable: as if it had no settings
        }
      }
      file = current;
      fileStamp = stamp;
      fileProperties = read;
    }
    return fileProperties;
  }

  /** @return whether the value is "true"; false where it isn't set. */
  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  /** @return how long, in milliseconds, a check for changes waits before it runs again. */
  public int getCheckInterval() {
    try {
      return Integer.parseInt(getProperty(CHECK_INTERVAL).trim());
    }
    catch (RuntimeException e) {
      return 1000;
    }
  }

  private final List<ClassIdentityFilter> includeManaged = new CopyOnWriteArrayList<ClassIdentityFilter>();

  /** The classes that the filter matches are managed: the reloader takes them as reloadable. */
  public void addIncludeManagedFilter(ClassIdentityFilter filter) {
    includeManaged.add(filter);
  }

  /** @return whether a filter added with {@link #addIncludeManagedFilter} matches the class. */
  public boolean isManagedClass(ClassLoader cl, String className) {
    for (ClassIdentityFilter filter : includeManaged) {
      if (filter.matches(cl, className))
        return true;
    }
    return false;
  }

  /** @return whether the plug-in is on: its property "rebel.&lt;id&gt;" isn't "false". */
  public boolean isPluginEnabled(String pluginId) {
    return getBoolean("rebel." + pluginId, true);
  }
}
