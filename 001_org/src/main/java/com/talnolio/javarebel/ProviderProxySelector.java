/*
 * Adapts a ProxyProvider to java.net.ProxySelector so the HTTP client's route planner can use it:
 * each URI is converted to a URL and looked up in the provider. The answer is a one-element list
 * holding either an HTTP proxy at the returned host and port or Proxy.NO_PROXY.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;

final class ProviderProxySelector extends ProxySelector {

  private ProxyProvider proxyProvider;

  ProviderProxySelector(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
  }

  @Override
  public final List<Proxy> select(URI uri) {
    try {
      // A URI that cannot become a URL, or a lookup failing with IOException, surfaces as
      // IllegalStateException.
      ProxySettings settings = proxyProvider.getProxyFor(uri.toURL());
      // The proxy type is always HTTP, whatever the scheme of the target URI.
      Proxy proxy = settings == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.proxyHost, settings.proxyPort));
      return Collections.singletonList(proxy);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private Proxy resolveProxy(URI uri) throws IOException {
    ProxySettings proxyByUri = proxyProvider.getProxyFor(uri.toURL());
    return proxyByUri == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyByUri.proxyHost, proxyByUri.proxyPort));
  }

  @Override
  public final void connectFailed(URI uri, SocketAddress proxyAddress, IOException e) {
    // Only logs; no state changes, so later selections for the same URI return the same proxy.
    LicenseServerHttpClients.LOGGER.debug("Connect failed to uri: {}, addr: {}", uri, proxyAddress, e);
  }
}
