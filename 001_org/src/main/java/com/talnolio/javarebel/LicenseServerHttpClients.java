/*
 * Builds the Apache HTTP client used for license-server calls: a Java14DefaultHttpClient with
 * 10-second connect and read timeouts, a proxy-aware route planner, proxy credentials, redirects
 * followed for GET, POST, PUT, DELETE and HEAD, a capped keep-alive and an https scheme on port
 * 443. A given ProxyProvider is used as is. With none and forceNative false, a JVMProxyProvider is
 * created. With none and forceNative true, the JVM default ProxySelector and an empty
 * BasicCredentialsProvider are used. ProviderProxySelector and ProviderCredentialsProvider both
 * ask that same provider, the latter through buildProxyUrl.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.http.HttpRequest;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.ProtocolException;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.client.CredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpUriRequest;
import org.zeroturnaround.bundled.org.apache.http.client.methods.RequestBuilder;
import org.zeroturnaround.bundled.org.apache.http.conn.ClientConnectionManager;
import org.zeroturnaround.bundled.org.apache.http.conn.scheme.Scheme;
import org.zeroturnaround.bundled.org.apache.http.conn.scheme.SchemeRegistry;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.impl.client.BasicCredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultHttpClient;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultRedirectStrategy;
import org.zeroturnaround.bundled.org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.zeroturnaround.bundled.org.apache.http.params.HttpParams;
import org.zeroturnaround.bundled.org.apache.http.protocol.HttpContext;
import org.zeroturnaround.http.JVMProxyProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.apache.Java14DefaultHttpClient;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Http client factory for the license server API.
 * 
 */
public final class LicenseServerHttpClients {

  /**
   * Package-visible so ProviderProxySelector can log failed proxy connections under the same
   * logger name.
   */
  static final LicensingLogger LOGGER = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Only static members are offered, so no instance is ever created.
   */
  private LicenseServerHttpClients() {
    super();
  }

  /**
   * Create {@link CloseableHttpClient} for calling license server api.
   * 
   * @param proxyProvider already created proxy provider for the seed or null.
   * @param forceNative if no proxy provider is given, use the default JVM proxy selector
   * 
   * @return Apache HTTP client
   */
  public static CloseableHttpClient createHttpClient(ProxyProvider proxyProvider, boolean forceNative) {
    try {
      LOGGER.debug("creating new http: proxy: {}, native: {}", proxyProvider, forceNative);

      // setup defaults
      DefaultHttpClient httpClient = new Java14DefaultHttpClient();

      // These params belong to the client itself, so the timeouts set on them apply to every
      // request it sends.
      HttpParams params = httpClient.getParams();

      // connection and socket timeouts of 10 seconds
      params.setIntParameter("http.connection.timeout", (int) TimeUnit.SECONDS.toMillis(10L));
      // 10 seconds converts to 10000 ms, far inside int range, so the cast does not truncate.
      params.setIntParameter("http.socket.timeout", (int) TimeUnit.SECONDS.toMillis(10L));

      // The same scheme registry feeds the route planner here and receives the https scheme below,
      // so route planning sees that registration.
      ClientConnectionManager manager = httpClient.getConnectionManager();

      // setup proxy handling
      ProxyProvider proxy = proxyProvider != null ? proxyProvider : !forceNative ? new JVMProxyProvider() : null;
      // The route planner asks the selector for each request URI whether to connect directly or
      // through an HTTP proxy.
      httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(//
          manager.getSchemeRegistry(), //
          proxy != null ? new ProviderProxySelector(proxy) : ProxySelector.getDefault() // default proxy selector
          ));
      // Mirrors the selector choice: with no provider, the empty BasicCredentialsProvider means no
      // proxy credentials are offered unless stored in it.
      httpClient.setCredentialsProvider(proxy != null ? new ProviderCredentialsProvider(proxy) : new BasicCredentialsProvider());

      // all redirections of all methods should follow automatically
      httpClient.setRedirectStrategy(new AllMethodsRedirectStrategy());
      // Caps how long an idle pooled connection may be reused; see MaxKeepAliveStrategy for the
      // ten-minute limit.
      httpClient.setKeepAliveStrategy(new MaxKeepAliveStrategy(10L));

      // register https scheme that validates certificate chains and host names with the JVM defaults
      SchemeRegistry registry = manager.getSchemeRegistry();
      SSLSocketFactory rawJvmDefaultSocketFactory = SSLSocketFactory.getSocketFactory();
      // Registering under the name "https" replaces any scheme already registered with that name;
      // 443 is used when a URL gives no port.
      registry.register(new Scheme("https", 443, rawJvmDefaultSocketFactory));
      return httpClient;
    } catch (Exception e) {
      // Any failure during setup, checked or not, reaches the caller as IllegalStateException with
      // the original cause attached.
      throw new IllegalStateException("Error creating licenseServer client", e);
    }

  }

  private static Scheme createHttpsScheme() throws Exception {
    SSLSocketFactory rawJvmDefaultSocketFactory = SSLSocketFactory.getSocketFactory();
    return new Scheme("https", 443, rawJvmDefaultSocketFactory);
  }

  private static ProxyProvider selectProxyProvider(ProxyProvider proxyProvider, boolean forceNative) {
    if (proxyProvider != null) {
      return proxyProvider;
    }
    return !forceNative ? new JVMProxyProvider() : null;
  }

  private static ProxySelector createProxySelector(ProxyProvider proxyProvider) {
    if (proxyProvider == null) {
      return ProxySelector.getDefault();
    }
    return new ProviderProxySelector(proxyProvider);
  }

  private static CredentialsProvider createCredentialsProvider(ProxyProvider proxyProvider) {
    if (proxyProvider == null) {
      return new BasicCredentialsProvider();
    }
    return new ProviderCredentialsProvider(proxyProvider);
  }

  static URL buildProxyUrl(AuthScope authScope) {
    try {
      return new URL(String.format("http://%s:%d", authScope.getHost(), authScope.getPort()));
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  static final class MaxKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {

    /**
     * Ten minutes, i.e. 600000 ms.
     */
    private final long maxDuration = TimeUnit.MINUTES.toMillis(10L);

    MaxKeepAliveStrategy(long defaultDurationSeconds) {
      super();
    }

    @Override
    public final long getKeepAliveDuration(HttpResponse response, HttpContext context) {
      long duration = super.getKeepAliveDuration(response, context);
      // The parent returns a negative value when the response carries no Keep-Alive timeout, which
      // here means use the maximum; otherwise the hint is capped, so timeout=30 gives 30000 ms and
      // timeout=900 gives 600000 ms.
      return duration < 0 ? maxDuration : Math.min(duration, maxDuration);
    }

  }

  static final class AllMethodsRedirectStrategy extends DefaultRedirectStrategy {

    /**
     * Methods for which redirect responses are followed; others such as OPTIONS or PATCH are not
     * redirected.
     */
    private static final String[] redirectableMethods = {
        "GET",
        "POST",
        "PUT",
        "DELETE",
        "HEAD"
    };

    private AllMethodsRedirectStrategy() {
      super();
    }

    @Override
    protected final boolean isRedirectable(String method) {
      // Comparison ignores case, so "post" matches POST.
      for (String m : redirectableMethods) {
        if (m.equalsIgnoreCase(method)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public final HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
      URI uri = getLocationURI(request, response, context);
      // The redirect request copies the original method, headers and entity and changes only the
      // URI, so a POST stays a POST with its body.
      return RequestBuilder.copy(request).setUri(uri).build();
    }
  }

}
