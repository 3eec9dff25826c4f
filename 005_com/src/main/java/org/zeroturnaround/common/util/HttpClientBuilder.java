/*
 * Configures and creates clients of the bundled Apache HttpClient library. Each instance holds one
 * library builder and one RequestConfig builder. withProxySettings and withTimeout add to them and
 * return this for chaining. build or buildSecure then turns the request config into the client, so
 * every with-call must come before them. The static makeProxyCredentials picks NTLM or basic proxy
 * credentials from the http.auth.preference system property.
 */
package org.zeroturnaround.common.util;

import javax.net.ssl.SSLContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.http.HttpHost;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.auth.Credentials;
import org.zeroturnaround.bundled.org.apache.http.auth.NTCredentials;
import org.zeroturnaround.bundled.org.apache.http.auth.UsernamePasswordCredentials;
import org.zeroturnaround.bundled.org.apache.http.client.CredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.client.config.RequestConfig;
import org.zeroturnaround.bundled.org.apache.http.config.Registry;
import org.zeroturnaround.bundled.org.apache.http.config.RegistryBuilder;
import org.zeroturnaround.bundled.org.apache.http.conn.socket.ConnectionSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.X509HostnameVerifier;
import org.zeroturnaround.bundled.org.apache.http.impl.client.BasicCredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class HttpClientBuilder {

  private static final Log          log = JRebelClientAdapter.getInstance().getLogger(HttpClientBuilder.class);

  /**
   * The name is fully qualified because this class's own simple name hides the library's
   * HttpClientBuilder.
   */
  private final org.zeroturnaround.bundled.org.apache.http.impl.client.HttpClientBuilder builder = org.zeroturnaround.bundled.org.apache.http.impl.client.HttpClientBuilder.create();
  private final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

  /**
   * Null settings leave the builder unchanged. Any exception is logged as a warning and this is
   * still returned, so a proxy already set on the request config can remain without credentials.
   */
  public HttpClientBuilder withProxySettings(@Nullable ProxySettings proxySettings) {
    if (proxySettings == null) {
      log.trace("proxySettings are null");
      return this;
    }
    try {
      log.trace("Setting up proxy with {}", proxySettings);
      final HttpHost proxy = new HttpHost(proxySettings.proxyHost, proxySettings.proxyPort);
      requestConfigBuilder.setProxy(proxy);
      
      // Credentials are added only when a proxy user is given, scoped to the proxy's host and
      // port; a null password is passed on as null.
      if (proxySettings.proxyUser != null) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(
            new AuthScope(proxySettings.proxyHost, proxySettings.proxyPort), 
            makeProxyCredentials(proxySettings.proxyUser, proxySettings.proxyPassword == null ? null : new String(proxySettings.proxyPassword)));
        
        builder.setDefaultCredentialsProvider(credentialsProvider);
      }

    } catch (Exception t) {
      log.warn("Got exception when setting up proxy", t);
    }
    return this;
  }

  /**
   * The preference is matched case-insensitively, so "ntlm" selects NTCredentials; any other
   * value, or no property at all, yields username/password credentials.
   */
  public static Credentials makeProxyCredentials(String name, String pass) {
    final String scheme = System.getProperty("http.auth.preference");
    final Credentials result;

    log.info("MakeProxyCredentials for scheme:" + (StringUtils.isBlank(scheme) ? "DEFAULT" : scheme));
    
    if ("NTLM".equalsIgnoreCase(scheme)) {
      // Missing USERDOMAIN or COMPUTERNAME environment variables become empty strings, so
      // NTCredentials gets non-null domain and workstation values.
      final String domainName = System.getenv("USERDOMAIN");
      final String workstationName = System.getenv("COMPUTERNAME");
      result = new NTCredentials(name, pass, workstationName == null ? "" : workstationName, domainName == null ? "" : domainName);
      log.info("Generated NTLM proxy credentials : name={}, pass={}, domain={}, workstation={}", nullSafeName(name), maskedPassword(pass), nullSafeName(domainName), nullSafeName(workstationName));

    } else {
      result = new UsernamePasswordCredentials(name, pass);
      log.info("Generated proxy credentials : name={}, pass={}", nullSafeName(name), maskedPassword(pass));
      
    }
    return result;
  }

  private static String nullSafeName(String name) {
    return name == null ? "<NONE>" : name;
  }

  // Only tells whether a password is set, never its value.
  private static String maskedPassword(String pass) {
    return pass == null ? "<NONE>" : "****";
  }
  
  /**
   * Applies one value, in milliseconds, to the connect, socket-read and pool-lease timeouts;
   * withTimeout(5000) gives each a 5000 ms limit. A null argument fails when it is unboxed.
   */
  public HttpClientBuilder withTimeout(@NotNull Integer timeout) {
    requestConfigBuilder.setConnectTimeout(timeout)
                        .setSocketTimeout(timeout)
                        .setConnectionRequestTimeout(timeout);
    return this;
  }

  public CloseableHttpClient build() {
    builder.setDefaultRequestConfig(requestConfigBuilder.build());

    try {
      // getDefault can throw; the catch then logs a warning and the client is built without this
      // connection manager, though the request config set above still applies.
      SSLContext sslContext = SSLContext.getDefault();

      builder.setSslcontext(sslContext);

      X509HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
      SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

      // Maps URL schemes to socket factories: "http" opens plain sockets and "https" uses the
      // default SSL context with browser-compatible hostname checks. The pooling manager opens
      // connections through this registry.
      Registry<ConnectionSocketFactory> socketFactoryRegistry =
          RegistryBuilder.<ConnectionSocketFactory> create()
                          .register("http",  PlainConnectionSocketFactory.getSocketFactory())
                          .register("https", sslSocketFactory)
                          .build();

      PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

      builder.setConnectionManager(connMgr);
    } catch (Exception e) {
      log.warn("Unable to change https scheme", e);
    }

    return builder.build();
  }

  /**
   * Unlike build, this only installs an SSL socket factory and registers no connection manager
   * itself; proxy, credentials and timeouts collected earlier apply the same way.
   */
  public CloseableHttpClient buildSecure() {

    builder.setDefaultRequestConfig(requestConfigBuilder.build());

    final X509HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
    // Only these protocol versions are enabled on each socket; the null that follows leaves the
    // cipher suites at the socket defaults.
    String[] supportedProtocols = {"TLSv1.2", "TLSv1.1", "TLSv1"} ;


    SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
        new TLSSocketConnectionFactory(), supportedProtocols, null, hostnameVerifier);

    builder.setSSLSocketFactory(sslSocketFactory);
    return builder.build();

  }

}
