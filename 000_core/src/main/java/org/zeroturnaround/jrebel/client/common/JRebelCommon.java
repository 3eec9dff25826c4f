package org.zeroturnaround.jrebel.client.common;

import java.io.File;

/**
 * What the client and the agent share about an installation.
 */
public class JRebelCommon {

  /** The system property that names the agent's home folder (passed as <code>-Drebel.base</code>). */
  public static final String REBEL_BASE = "rebel.base";

  /**
   * @return the folder for the configuration, logs, jar copies and bootstrap jars:
   *         <code>-Drebel.base</code> where set, else <code>.jrebel</code> in the user's home.
   */
  public static File getUserHomeDir() {
    String base = System.getProperty(REBEL_BASE);
    if (base != null && base.trim().length() > 0)
      return new File(base);
    return new File(System.getProperty("user.home"), ".jrebel");
  }
}
