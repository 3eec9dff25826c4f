package org.zeroturnaround.javarebel;

/**
 * The agent's settings, read from the system properties when asked.
 */
public class ConfigurationFactory {

  public static final String CHECK_INTERVAL = "rebel.check_interval";

  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  /** @return the value, or null where it isn't set. */
  public String getProperty(String key) {
    return System.getProperty(key);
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

  /** @return whether the plug-in is on: its property "rebel.&lt;id&gt;" isn't "false". */
  public boolean isPluginEnabled(String pluginId) {
    return getBoolean("rebel." + pluginId, true);
  }
}
