package org.zeroturnaround.http;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

/**
 * The JVM's own proxy settings ({@code http.proxyHost}, {@code https.proxyHost}... through the
 * default {@link ProxySelector}), with the user and password of {@code <scheme>.proxyUser} and
 * {@code <scheme>.proxyPassword}.
 */
public class JVMProxyProvider implements ProxyProvider {

  public ProxySettings getProxyFor(URL url) {
    ProxySelector selector = ProxySelector.getDefault();
    if (selector == null)
      return null;
    List<Proxy> proxies;
    try {
      proxies = selector.select(url.toURI());
    }
    catch (URISyntaxException e) {
      return null;
    }
    for (Proxy proxy : proxies) {
      if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        String user = System.getProperty(url.getProtocol() + ".proxyUser");
        String password = System.getProperty(url.getProtocol() + ".proxyPassword");
        return new ProxySettings(address.getHostString(), address.getPort(), user, password == null ? null : password.toCharArray());
      }
    }
    return null;
  }
}
