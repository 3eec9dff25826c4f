/*
 * Sends one HTTP request per call through the older bundled Apache HttpClient API and returns its
 * status code and body. executeRequest first builds a fresh scheme registry, single-connection
 * manager and client. It then applies the redirect strategy, timeout and proxy, and builds a GET,
 * DELETE or POST with the request's headers. executeHttpMethod runs it, and the client is closed
 * in finally. The setters only change fields that are read when a call starts, so they affect
 * later calls.
 */
package org.zeroturnaround.http.apache;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.bundled.org.apache.http.HttpHost;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.auth.UsernamePasswordCredentials;
import org.zeroturnaround.bundled.org.apache.http.client.HttpClient;
import org.zeroturnaround.bundled.org.apache.http.client.RedirectStrategy;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpDelete;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpPost;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpRequestBase;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpUriRequest;
import org.zeroturnaround.bundled.org.apache.http.conn.scheme.PlainSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.scheme.Scheme;
import org.zeroturnaround.bundled.org.apache.http.conn.scheme.SchemeRegistry;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.TrustStrategy;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.X509HostnameVerifier;
import org.zeroturnaround.bundled.org.apache.http.entity.StringEntity;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultHttpClient;
import org.zeroturnaround.bundled.org.apache.http.impl.conn.SingleClientConnManager;
import org.zeroturnaround.bundled.org.apache.http.params.HttpConnectionParams;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.http.HttpConstants;
import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;
import org.zeroturnaround.http.standard.ZTAllowAllHostVerifier;

/**
 * HTTP Client.
 */
public class HttpClientProvider implements HttpProvider, HttpConstants {
  
  private static final Logger    log = LoggerFactory.getLogger(HttpClientProvider.class);

  /**
   * False unless setVerifyHostnames(true) is called; createRegistry reads it on each request.
   */
  private boolean                verifyHostnames;
  private TrustStrategy          trustStrategy;
  private final ProxyProvider    proxyProvider;
  private RedirectStrategy       redirectStrategy;

  public HttpClientProvider(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
  }

  public Response executeRequest(String requestMethod, Request request) throws IOException, GeneralSecurityException {
    URL url = request.urlFor(requestMethod);

    // A new registry, manager and client are made for every call, so setter changes between calls
    // take effect on the next request and no connection is reused across calls.
    SingleClientConnManager connectionManager = new SingleClientConnManager(createRegistry());
    DefaultHttpClient httpClient = new Java14DefaultHttpClient(connectionManager);
    try {
      if (redirectStrategy != null) {
        httpClient.setRedirectStrategy(redirectStrategy);
      }

      // Without a request timeout the client's defaults stay. With one, the same value bounds both
      // connecting and waiting for data.
      if (request.getTimeout() != null) {
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), request.getTimeout());
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), request.getTimeout());
      }

      // The proxy is looked up per URL. A null result is still logged, and the request then goes
      // direct. Proxy credentials are scoped to the proxy's host and port.
      if (proxyProvider != null) {
        ProxySettings proxy = proxyProvider.getProxyFor(url);
        log.info("Using proxy: " + proxy + " for URL [" + url + "]");
        if (proxy != null) {
          // "http.route.default-proxy" is the library's parameter name for the default proxy
          // route.
          httpClient.getParams().setParameter("http.route.default-proxy", new HttpHost(proxy.proxyHost, proxy.proxyPort));
          if (proxy.proxyUser != null) {
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(proxy.proxyHost, proxy.proxyPort),
                new UsernamePasswordCredentials(proxy.proxyUser, proxy.proxyPassword));
          }
        }
      }

      HttpRequestBase requestBase = null;
      // Method names are compared case-sensitively, so "get" is rejected like any unsupported
      // name. The exception is thrown inside the try, so the client is still closed.
      if ("GET".equals(requestMethod)) {
        requestBase = new HttpGet(url.toExternalForm());
        
      } else if ("DELETE".equals(requestMethod)) {
        requestBase = new HttpDelete(url.toExternalForm());
        
      } else if ("POST".equals(requestMethod)) {
        HttpPost method = new HttpPost(url.toExternalForm());
        // The body is request.urlEncodedParams(). The header loop below uses setHeader, so a
        // Content-Type carried by the request replaces this one.
        method.setHeader("Content-Type", "application/x-www-form-urlencoded");
        method.setEntity(new StringEntity(request.urlEncodedParams()));
        requestBase = method;
      }

      if (requestBase == null) {
        throw new UnsupportedOperationException("HTTP Method " + requestMethod + " not implemented.");
      }

      // setHeader replaces any earlier value, so for a key repeated in the list only its last
      // value is sent.
      for (Request.Pair header : request.getHeaders()) {
        requestBase.setHeader(header.key, header.value);
      }
      
      return executeHttpMethod(httpClient, requestBase);
    } finally {
      httpClient.close();
    }
  }

  private SchemeRegistry createRegistry() throws GeneralSecurityException {
    SchemeRegistry registry = new SchemeRegistry();
    // The default ports are 80 and 443. The hostname verifier is chosen from verifyHostnames on
    // each call, with false selecting ZTAllowAllHostVerifier.
    registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
    X509HostnameVerifier hostnameVerifier = verifyHostnames ? SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
        : ZTAllowAllHostVerifier.INSTANCE;
    registry.register(new Scheme("https", 443, new SSLSocketFactory(trustStrategy, hostnameVerifier)));
    return registry;
  }

  private Response executeHttpMethod(HttpClient client, HttpUriRequest method)
    throws IOException
  {
    HttpResponse resp = client.execute(method);

    // A response without an entity yields an empty body. Otherwise the charset named in the
    // response's content type is used, with UTF-8 only as the fallback. Response headers are not
    // kept in the returned Response.
    String responseBody = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
    return new Response(resp.getStatusLine().getStatusCode(), responseBody);
  }

  /**
   * Sets whether to verify SSL certificate hostnames.
   */
  public void setVerifyHostnames(boolean value) {
    this.verifyHostnames = value;
  }

  /**
   * Sets SSL trust strategy.
   */
  public void setTrustStrategy(ZTTrustStrategy trustStrategy) {
    // Stored wrapped in TrustStrategyWrapper so it can be passed to the library's SSLSocketFactory
    // when createRegistry builds the next request's registry.
    this.trustStrategy = new TrustStrategyWrapper(trustStrategy);
  }

  /**
   * Sets redirect strategy.
   */
  public void setRedirectStrategy(RedirectStrategy strategy) {
    this.redirectStrategy = strategy;
  }

}
