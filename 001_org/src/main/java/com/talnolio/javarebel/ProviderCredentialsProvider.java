/*
 * Supplies proxy credentials to the HTTP client by asking the ProxyProvider for the proxy matching
 * the auth scope's host and port. When that proxy needs authentication, its user and password are
 * returned. Otherwise lookup falls back to whatever is stored in the base
 * BasicCredentialsProvider.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.auth.Credentials;
import org.zeroturnaround.bundled.org.apache.http.auth.UsernamePasswordCredentials;
import org.zeroturnaround.bundled.org.apache.http.impl.client.BasicCredentialsProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;

final class ProviderCredentialsProvider extends BasicCredentialsProvider {

  private ProxyProvider proxyProvider;

  ProviderCredentialsProvider(ProxyProvider proxyProvider) {
    super();
    this.proxyProvider = proxyProvider;
  }

  @Override
  public final Credentials getCredentials(AuthScope authScope) {
    ProxySettings settings = proxyProvider.getProxyFor(LicenseServerHttpClients.buildProxyUrl(authScope));

    if (settings != null && settings.needsAuthentication()) {
      // A null password is sent as an empty string rather than omitted.
      return new UsernamePasswordCredentials(settings.proxyUser, settings.proxyPassword != null ? new String(settings.proxyPassword) : "");
    }

    return super.getCredentials(authScope);
  }
}
