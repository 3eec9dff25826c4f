package com.talnolio.javarebel;

/**
 * A place a licence can come from (a licence file, a licence server, the online account).
 */
public interface LicenseSource {

  /**
   * @return the licence found, or null when this source has none (the chain then tries the next)
   * @throws LicenseException when the source refuses in a way that ends the chain
   */
  License acquireLicense() throws LicenseException;
}
