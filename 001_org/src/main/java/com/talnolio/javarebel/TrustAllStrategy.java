package com.talnolio.javarebel;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.zeroturnaround.bundled.org.apache.http.conn.ssl.TrustStrategy;

/**
 * Trust strategy that trusts all certificates.
 */
final class TrustAllStrategy implements TrustStrategy {

  /**
   * Gives always 'true'.
   */
  @Override
  public final boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    return true;
  }

}
