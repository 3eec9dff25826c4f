package com.talnolio.javarebel;

/**
 * A licence source refused; the message says why.
 */
public class LicenseException extends Exception {

  public LicenseException(String message) {
    super(message);
  }

  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
