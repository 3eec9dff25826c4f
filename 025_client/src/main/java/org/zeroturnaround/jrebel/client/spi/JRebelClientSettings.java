/*
 * Default client settings. The class holds the property key names for the IDE environment, a
 * property lookup that subclasses may override, and the licensing proxy choice. A static helper
 * records the first install time in the licensing preferences a single time.
 */
package org.zeroturnaround.jrebel.client.spi;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;

public class JRebelClientSettings {

  public static final String PROPERTY_REBEL_ENV_IDE = "rebel.env.ide";

  public static final String PROPERTY_REBEL_ENV_IDE_PRODUCT = "rebel.env.ide.product";

  public static final String PROPERTY_REBEL_ENV_IDE_VERSION = "rebel.env.ide.version";

  public static final String PROPERTY_REBEL_VERSION = "rebel.version";

  public static final String PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION = "rebel.env.ide.plugin.version";

  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP= "rebel.first.install.timestamp";

  /**
   * Licensing traffic uses the network proxy unless a subclass returns false.
   */
  public boolean isUsingNetworkProxyForLicensing() {
    return true;
  }

  // No properties by default; subclasses may supply them
  public String getProperty(String key) {
    return null;
  }

  // Stores the first install timestamp unless one is already set
  public static void setFirstInstallTimestamp() {
    Preferences preferences = JRebelLicensingCLI.getPreferences();
    String timestamp = preferences.get(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP);
    // Blank covers null, empty and whitespace-only values, so a timestamp that is already stored
    // is kept and repeated calls do not overwrite it.
    if (StringUtils.isBlank(timestamp)) {
      // Stored as milliseconds since the epoch, written as a decimal string.
      timestamp = String.valueOf(System.currentTimeMillis());
      preferences.put(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, timestamp);
    }
  }
}
