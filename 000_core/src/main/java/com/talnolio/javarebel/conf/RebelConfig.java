package com.talnolio.javarebel.conf;

import java.io.File;
import java.net.URISyntaxException;

/**
 * The licensing's settings, read from the agent's configuration (system properties).
 */
public class RebelConfig {

  /** URL of the licence server to lease a seat from (e.g. {@code http://host:port/<group>}). */
  public static final String LICENSE_SERVER_URL = "rebel.license_server";
  /** Path of the licence file to use. */
  public static final String LICENSE_FILE = "rebel.license";
  /** Licence source tried first: 0 the licence file, 1 the licence server, 2 the online account. */
  public static final String PREFERRED_LICENSE_SOURCE = "rebel.preferred.license";
  /** Host and port of the online account service. */
  public static final String SERVER_HOST = "rebel.licensing.host";
  public static final String SERVER_PORT = "rebel.licensing.port";

  public static String getLicenseServerUrl() {
    return RebelConf.getProperty(LICENSE_SERVER_URL);
  }

  public static String getLicenseFilePath() {
    return RebelConf.getProperty(LICENSE_FILE);
  }

  /** The source tried first; the licence server when the setting is missing or names none. */
  public static int getPreferredLicenseSource() {
    String value = RebelConf.getProperty(PREFERRED_LICENSE_SOURCE);
    try {
      int id = value == null ? 1 : Integer.parseInt(value);
      return id >= 0 && id <= 2 ? id : 1;
    }
    catch (NumberFormatException e) {
      return 1;
    }
  }

  /** The user's licence folder: the agent's home folder. */
  public static File getUserLicenseDir() {
    return RebelFileLayout.getPreferredMetaDataDir();
  }

  /** The folder of the agent jar (where an installation may keep its licence file). */
  public static File getInstallLicenseDir() {
    try {
      File jar = new File(RebelConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return jar.isFile() ? jar.getParentFile() : jar;
    }
    catch (URISyntaxException e) {
      return null;
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  public static String getServerHost() {
    return RebelConf.getProperty(SERVER_HOST);
  }

  public static int getServerPort() {
    String port = RebelConf.getProperty(SERVER_PORT);
    return port == null ? 443 : Integer.parseInt(port);
  }
}
