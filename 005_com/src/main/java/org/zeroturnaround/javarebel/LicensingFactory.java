package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKLicensingImpl;

/**
 * Gives the agent's {@link Licensing}: licences found through the licence chain (preferred source,
 * licence server, licence file, online account) and the commands that change them.
 */
public class LicensingFactory {

  private static final Licensing INSTANCE = new SDKLicensingImpl();

  public static Licensing getInstance() {
    return INSTANCE;
  }
}
