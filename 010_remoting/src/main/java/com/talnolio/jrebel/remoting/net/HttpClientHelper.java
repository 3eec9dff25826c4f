/*
 * Sends HTTP POST requests to a remote URL through an Apache HttpClient set up with the proxy that
 * the client settings give for that URL and a ten-second timeout. The public makePostRequest
 * builds the request, adds optional Basic credentials and retries protocol failures. It then
 * follows up to three redirects by calling itself again, so url, username and password change as
 * redirects are followed, and later calls start from the last target that was followed.
 * isSameServer decides whether the credentials survive a redirect, and close releases the client
 * after the last request.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.ClientProtocolException;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpPost;
import org.zeroturnaround.bundled.org.apache.http.entity.ByteArrayEntity;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class HttpClientHelper {
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(HttpClientHelper.class);
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientHelper.class);

  private final ProxySettings proxySettings;

  /**
   * Replaced by each redirect target that is followed, so every later request from this instance
   * goes to the new location.
   */
  private URL url;
  /**
   * Cleared together with password when a redirect leads to a different server; after that no
   * Authorization header is added.
   */
  private String username;
  private String password;

  private CloseableHttpClient client;

  public HttpClientHelper(URL url, String username, String password) {
    this.url = url;
    this.username = username;
    this.password = password;
    proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(url);
    // TimeUnit turns 10 seconds into 10000 ms for the builder.
    client = new HttpClientBuilder()
      .withProxySettings(proxySettings)
      .withTimeout((int) TimeUnit.SECONDS.toMillis(10))
      .build();
    log.debug("Creating HTTP Client for {} with proxy settings: {}", url, proxySettings);
  }

  public HttpResponse makePostRequest(final Map<String, String> headers, final byte[] body) throws IOException {
    // Starts with a budget of three redirects.
    return makePostRequest(headers, body, 3);
  }

  public void close() {
    log.debug("Closing HTTP Client for {}", url);
    try {
      client.close();
    } catch(Exception e) {
      // Failures while closing are logged and swallowed, so close never propagates an exception.
      log.error("Error closing Http client for " + url, e);
    }
  }

  @NotNull
  private HttpResponse makePostRequest(final Map<String, String> headers, final byte[] body, final int redirectsRemaining) throws IOException {
      consoleLog.debug("Opening connection to " + url);
      if (proxySettings != null) {
        consoleLog.debug("Using proxy server " + proxySettings.proxyHost + ":" + proxySettings.proxyPort);
        if (proxySettings.needsAuthentication()) {
          consoleLog.debug("Logging in to proxy server with username " + proxySettings.proxyUser);
        }
      }

      HttpPost post;
      try {
        post = new HttpPost(url.toURI());
      }
      catch (URISyntaxException e) {
        throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, e);
      }

      // setHeader replaces any earlier value with the same name, so a later step can override an
      // entry from the map.
      for(Map.Entry<String,String> header : headers.entrySet()) {
        post.setHeader(header.getKey(), header.getValue());
      }

      if (body != null) {
        post.setEntity(new ByteArrayEntity(body));
      }

      if (username != null && username.trim().length() > 0) {
        consoleLog.debug("Using username and password: " + username);
        // Set after the caller's headers, so it overrides any Authorization entry in the map; for
        // username "u" and password "p", the text "u:p" is Base64-encoded.
        post.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(username + ":" + password));
      }

      HttpResponse resp = null;
      // Allows at most four attempts. Only ClientProtocolException is retried; any other
      // IOException from execute leaves the method at once.
      int retries = 4;
      ClientProtocolException clientProtocolException = null;
      boolean success = false;
      // Counts the attempts that threw: it goes up before execute and comes down only on success,
      // so two failures followed by a success leave it at 2.
      int circuitBreakerCounter = 0;

      while (retries > 0 && !success) {
        retries--;
        try {
          circuitBreakerCounter++;
          resp = client.execute(post);
          circuitBreakerCounter--;
          success = true;
          clientProtocolException = null;
        } catch (ClientProtocolException e) {
          clientProtocolException = e;
          // Skips the pause after the last failed attempt, because the loop ends and the exception
          // is rethrown.
          if (retries == 0)
            continue;
          try {
            Thread.sleep(500);
          } catch (InterruptedException e1) {
            // An interrupt ends the retrying, and the stored exception is still thrown below.
            break;
          }
        }
      }

      // Throws only when no attempt succeeded, so resp is set whenever execution passes this
      // point.
      if (clientProtocolException != null)
        throw clientProtocolException;

      if (circuitBreakerCounter > 0) {
        consoleLog.debug("Detected unstable connection to the server, count of failed requests is " + circuitBreakerCounter);
      }

      consoleLog.debug("Response headers: " + Arrays.toString(resp.getAllHeaders()));

      if (resp.getStatusLine() != null) {
        int responsecode = resp.getStatusLine().getStatusCode();
        if(responsecode != HttpURLConnection.HTTP_OK)
          consoleLog.debug("Response code: " + responsecode);

        // A 404 behind a proxy is only logged as a hint. 401 and 407 become RemotingException with
        // their own error codes, and any other code goes on to redirect handling or is returned.
        if(responsecode == HttpURLConnection.HTTP_NOT_FOUND && proxySettings != null)
          consoleLog.debug("Response code: {} - please double-check the proxy settings in IDE", responsecode);
        else if(responsecode == HttpURLConnection.HTTP_UNAUTHORIZED)
          throw new RemotingException(RemotingException.ErrorCode.ERR_HTTPAUTH_REQUIRED);
        else if(responsecode == HttpURLConnection.HTTP_PROXY_AUTH)
          throw new RemotingException(RemotingException.ErrorCode.ERR_PROXY_AUTH_REQUIRED);

        //recursive 3xx handling
        if(responsecode >= 300 && responsecode < 400) {
          // Each recursion lowers the budget, so after three followed redirects a fourth 3xx
          // response is returned as it is.
          if(redirectsRemaining > 0) {
            String locationHeader = resp.getFirstHeader("Location") == null ? null : resp.getFirstHeader("Location").getValue();
            if(locationHeader != null) {
              try {
                // Only an absolute Location parses here; a relative one throws
                // MalformedURLException, which is logged, and the 3xx response is returned.
                URL target = new URL(locationHeader);
                // Refuses to go from https to another protocol; the redirect response itself is
                // returned.
                if ("https".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
                  consoleLog.info("Not following redirect to " + locationHeader + " - it leaves HTTPS");
                }
                else {
                  // Credentials are dropped for the rest of this helper's life when the target is
                  // another server.
                  if (!isSameServer(url, target)) {
                    username = null;
                    password = null;
                  }
                  url = target;
                  // Reads and discards the redirect body before the client sends the next request.
                  EntityUtils.consumeQuietly(resp.getEntity());
                  // The same headers and body are posted to the new target.
                  return makePostRequest(headers, body, redirectsRemaining - 1);
                }
              }
              catch(MalformedURLException murl) {
                consoleLog.info("Not following redirect to " + locationHeader + " - " + murl.toString());
              }
            }
          }
          else
            consoleLog.info("Not following redirect, limit exceeded.");
        }
      }

      return resp;
  }

  private static boolean isSameServer(URL a, URL b) {
    int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
    int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
    boolean sameHost = a.getHost() == null ? b.getHost() == null : a.getHost().equalsIgnoreCase(b.getHost());
    if (!sameHost)
      return false;
    if (a.getProtocol().equalsIgnoreCase(b.getProtocol()))
      return portA == portB;
    return "http".equalsIgnoreCase(a.getProtocol()) && "https".equalsIgnoreCase(b.getProtocol());
  }
}
