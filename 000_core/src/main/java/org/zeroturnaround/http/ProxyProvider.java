package org.zeroturnaround.http;

import java.net.URL;

/**
 * Tells which proxy, if any, to use for a URL.
 */
public interface ProxyProvider {

  /** @return the proxy for the URL, or null to connect directly */
  ProxySettings getProxyFor(URL url);
}
