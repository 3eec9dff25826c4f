package org.zeroturnaround.http;

/**
 * An HTTP proxy: host and port, and the user and password where it asks for them.
 */
public class ProxySettings {

  public final String proxyHost;
  public final int proxyPort;
  public final String proxyUser;
  public final char[] proxyPassword;

  public ProxySettings(String proxyHost, int proxyPort) {
    this(proxyHost, proxyPort, null, null);
  }

  public ProxySettings(String proxyHost, int proxyPort, String proxyUser, char[] proxyPassword) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
  }

  public boolean needsAuthentication() {
    return proxyUser != null && proxyUser.length() > 0;
  }

  public String toString() {
    return proxyHost + ":" + proxyPort + (needsAuthentication() ? " (user " + proxyUser + ")" : "");
  }
}
