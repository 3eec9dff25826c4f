package com.talnolio.javarebel.conf;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * The agent's and the IDE side's settings, read from the configuration (system properties
 * rebel.*).
 */
public class RebelConf {

  public static final String REBEL_USER = "rebel.user";
  public static final String TURNAROUND_TIME = "rebel.turnaround_time";
  public static final String FEATURE_FLAG = "rebel.feature_flag";
  public static final String TEST_STORAGE = "rebel.test_storage";

  public static String getProperty(String key) {
    String value = ConfigurationFactory.getInstance().getProperty(key);
    return value == null || value.trim().length() == 0 ? null : value.trim();
  }

  public static boolean getBooleanOrDefault(String key, boolean def) {
    String value = getProperty(key);
    return value == null ? def : Boolean.parseBoolean(value);
  }

  public static int getInteger(String key, int def) {
    String value = getProperty(key);
    if (value == null)
      return def;
    try {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      return def;
    }
  }

  public static String getRebelUser() {
    return getProperty(REBEL_USER);
  }

  /** The version in the agent jar's manifest, or null outside the jar. */
  public static String getRebelVersion() {
    Package p = RebelConf.class.getPackage();
    return p == null ? null : p.getImplementationVersion();
  }

  /** The user's estimate of one redeploy's length, in seconds. */
  public static int turnaroundTime() {
    return getInteger(TURNAROUND_TIME, 0);
  }

  /** Whether a licence server or a licence file is set. */
  public static boolean hasAnyLicensingProperty() {
    return RebelConfig.getLicenseServerUrl() != null || RebelConfig.getLicenseFilePath() != null;
  }

  public static boolean isFeatureFlagEnabled() {
    return getBooleanOrDefault(FEATURE_FLAG, false);
  }

  public static boolean useTestStorage() {
    return getBooleanOrDefault(TEST_STORAGE, false);
  }
}
