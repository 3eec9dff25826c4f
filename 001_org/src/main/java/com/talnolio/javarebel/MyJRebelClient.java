package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelConfig;
import com.talnolio.netutil.NetworkAddressUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.bundled.org.apache.commons.codec.digest.DigestUtils;
import org.zeroturnaround.http.Http;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 ** Client for myJRebel server.
 ** 
 ** Consist of two sets of methods, one for requesting a subscription token from the server and the other for uploading the usage stats / redeploys to the server.
 */
public final class MyJRebelClient {

  /**
   * Both request methods are static synchronized on this class, so a submission and a token
   * request never run at the same time.
   */
  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-myJRebel");
  private static final String authenticationTokenParam = "authenticationTokenBase64";
  private static final String randomnessParam = "randomnessFromClient";
  private static final String userNameParam = "userName";
  private static final String userHomeParam = "userHome";
  private static final String installationGuidParam = "installationGuid";
  private static final String installationSignatureParam = "installationStringSignature";
  private static final String okStatus = "OK";
  private static final String invalidRequestStatus = "INVALID_REQUEST";
  private static final String userNotFoundStatus = "USER_NOT_FOUND";
  private static final String statusKey = "status";

  /**
   * Performs the actual HTTP GET request for reporting redeploys. If successful, writes out the heartbeat to the statistics.
   */
  private static synchronized void submitUsageStatistics(MetricsStatistics usageStats) {

    // grab the redeploy count
    int heartbeatRedeployCount = (int) usageStats.getRedeployCountThisHeartbeatInterval();

    // don't contact server if no redeploys to report
    if (heartbeatRedeployCount == 0) {
      // A zero count ends here, before the auth token or the network is touched, so no heartbeat
      // is written.
      logger.info("Omitting myJRebel usage statistics submitting.. no redeploys to report.");
      return;
    }

    // continue and report to myJRebel server
    logger.info("Submitting usage statistics to myJRebel ..");
    // The early returns before the try below skip the roundtrip log in its finally block.
    long start = System.currentTimeMillis();

    // Build the https://example.com/headless/statistics-heartbeat url
    String licensingServerHost = RebelConfig.getServerHost();
    int licensingServerPort = RebelConfig.getServerPort();
    Request request = new Request("https://" + licensingServerHost + ":" + licensingServerPort + "/headless/statistics-heartbeat");

    // add the local authentication token as a HTTP GET param, encoded with Base64
    byte[] encryptedAuthToken = AuthTokenStore.getAuthToken();
    // A null or empty token means no request is sent at all.
    if (encryptedAuthToken == null || encryptedAuthToken.length == 0) {
      logger.warn("Failed to report statistics to myJRebel server. No valid local authentication token found!");
      return;
    }
    request.param(authenticationTokenParam, Base64Codec.encode(encryptedAuthToken));

    // add the RebelUser given in the config.
    String rebelUser = RebelConf.getRebelUser();
    if (rebelUser != null) {
      request.param("rebelUser", rebelUser);
    }

    // add the host ip as HTTP GET param
    try {
      InetAddress address = NetworkAddressUtil.getLocalIPv4Address();
      request.param("ip", address == null ? null : address.getHostAddress());
    } catch (Exception ex) {
      // A failed address lookup only drops the ip parameter; the submission goes on.
      logger.debug("Unable to get host address:", ex);
    }

    // add hash of the user home property in the HTTP GET parameters
    String userHome = System.getProperty("user.home", "user.home not found");
    // Because of the property default, a hash is always sent: the hash of the fallback text when
    // user.home is unset. shaHex yields 40 hex characters.
    String userHomeHash = DigestUtils.shaHex(userHome);
    request.param("kkHash", userHomeHash);

    // add the first redeploy timestamp as HTTP GET param
    long firstSavedRedeployTimestamp = usageStats.getFirstSavedRedeploy();
    request.param("firstRedeploy", Long.toString(firstSavedRedeployTimestamp));

    // add the redeploy count since first redeploy as HTTP GET param
    long totalRedeployCount = usageStats.getTotalRedeployCount(System.currentTimeMillis());
    request.param("redeployCount", Long.toString(totalRedeployCount));

    // add the average turn-around time since first redeploy as HTTP GET param
    int averageTATDcevm = usageStats.getTurnaroundTime();
    request.param("avgRedeployTime", Integer.toString(averageTATDcevm));

    // add the heartbeat redeploy count as HTTP GET param
    request.param("heartbeatRedeployCount", Integer.toString(heartbeatRedeployCount));

    // add rebel version as HTTP GET param
    request.param("rebelVersion", RebelConf.getRebelVersion());

    // add local timestamp as HTTP GET param
    request.param("timestamp", String.valueOf(System.currentTimeMillis()));

    // print out the request that we're about to submit
    try {
      logger.info("Request that we're sending: " + request.urlWithParams().toExternalForm());
      Http http = Http.withNoProxyStrategy();
      http.getProvider().setVerifyHostnames(true);
      Response r = http.get(request);

      // check if we got a response at all
      if (r.statusCode != 200) {
        logger.warn("Failed to report statistics to myJRebel server. HTTP GET failed with: " + r.statusCode);
        return;
      }

      // parse the returned JSON
      JSONObject jsonResponse = (JSONObject) JSONValue.parse(r.body);
      // Only IO and security failures are caught below. A body that is not a JSON object, or that
      // has no status field, leaves this method as a runtime exception.
      String statusValue = jsonResponse.get(statusKey).toString();

      if (statusValue.equals(okStatus)) {
        logger.info("Successfully reported the statistics to the server; writing out the heartbeat to stats file.");
        // The heartbeat is recorded only on OK; every other status leaves the statistics as they
        // were.
        usageStats.writeHeartbeat();
        return;
      }

      if (statusValue.equals(invalidRequestStatus)) {
        logger.warn("Failed to report statistics to myJRebel server -- the server did not understand our request or held it invalid!");
        return;
      }

      if (statusValue.equals(userNotFoundStatus)) {
        logger.warn("Failed to report statistics to myJRebel server -- the server did not recognize this authentication token!");
        return;
      }

      logger.warn("Unexpected response from myJRebel server: {}", statusValue);
    } catch (IOException e) {
      logger.error(e);
    } catch (GeneralSecurityException e) {
      logger.error(e);
    } finally {
      long end = System.currentTimeMillis();
      logger.info("Server rountrip took " + (end - start) + "ms");
    }
  }

  /**
   * Contacts the licensing server via HTTP GET and returns a subscription token
   */
  public static synchronized SubscriptionToken requestSubscriptionToken(byte[] authToken) {
    logger.info("Querying server for subscription token ..");
    long start = System.currentTimeMillis();

    // Build the https://example.com/headless/subscription-token url
    String licensingServerHost = RebelConfig.getServerHost();
    int licensingServerPort = RebelConfig.getServerPort();
    Request request = new Request("https://" + licensingServerHost + ":" + licensingServerPort + "/headless/subscription-token");

    // add some randomness to the HTTP GET request, encoded with Base64
    String base64Randomness = Base64Codec.encode(Base64Codec.randomBytes(8));
    // The encoded randomness goes into the request and is also handed to SubscriptionToken with
    // the response, so both must use the same string.
    request.param(authenticationTokenParam, Base64Codec.encode(authToken));
    request.param(randomnessParam, base64Randomness);

    // add the installation hash and signature
    String userName = RebelConf.getRebelUser();
    // A missing user is sent as the literal text "null", unhashed, while a missing user.home is
    // hashed like any other value.
    String userNameBase64 = userName == null ? "null" : StringHasher.hash(userName);

    String userHome = System.getProperty("user.home", "null"); // default to string
                                                               // "null" to indicate
                                                               // that property
                                                               // was missing
    String userHomeBase64 = StringHasher.hash(userHome);
    String installationGuid = InstallationIds.getInstallationGuid();

    // Without a GUID nothing is signed or sent, and the caller gets null.
    if (installationGuid == null) {
      logger.warn("No installation GUID found! myJRebel licensing will be unavailable!");
      return null;
    }

    // add the signature
    byte[] signature = signInstallationString(userNameBase64, userHomeBase64, installationGuid);
    request.param(userNameParam, userNameBase64);
    request.param(userHomeParam, userHomeBase64);
    request.param(installationGuidParam, installationGuid);
    request.param(installationSignatureParam, Base64Codec.encode(signature));

    // perform the actual HTTP GET request and get the response
    try {
      // The host appears in the echoed output only when the configuration allows it.
      if (RebelConfig.isServerHostShown()) {
        logger.infoEcho("Contacting myJRebel server at " + licensingServerHost + " ..");
      } else {
        logger.infoEcho("Contacting myJRebel server ..");
      }

      logger.info("Sending HTTPS request to the server [ " + request.urlWithoutParams().toExternalForm() + " ]");
      Http http = Http.withNoProxyStrategy();
      http.getProvider().setVerifyHostnames(true);
      Response response = http.get(request);
      // A non-200 status is only logged; the body is still parsed and turned into a token.
      if (response.statusCode != 200) {
        logger.warn("HTTP GET failed with: {}", response.statusCode);
      } else {
        logger.info("Request complete, status-code is {}", response.statusCode);
      }
      JSONObject parsedJSON = (JSONObject) JSONValue.parse(response.body);
      SubscriptionToken st = new SubscriptionToken(parsedJSON, base64Randomness);

      return st;
    } catch (Exception e) {
      logger.error("HTTPS communication failed!", e);
    } finally {
      long end = System.currentTimeMillis();
      logger.trace("myJRebel roundtrip took {}ms; releasing connection", end - start);
    }

    return null;
  }

  /**
   * Digitally signs the installation string built from the given parts.
   * 
   */
  private static byte[] signInstallationString(String userNameBase64, String userHomeBase64, String installationGuid) {
    String installationString = buildInstallationString(userNameBase64, userHomeBase64, installationGuid);
    logger.info("Installation string to be signed: " + installationString);
    // getBytes uses the platform default charset, so the signed bytes depend on it for non-ASCII
    // input.
    return InstallationSigner.sign(installationString.getBytes());
  }

  private static String buildInstallationString(String userNameBase64, String userHomeBase64, String installationGuid) {
    return userNameBase64 + ";" + userHomeBase64 + ";" + installationGuid;
  }

  /**
   * Checks if resource is on CP.
   * Used to check the WebSphere and Weblogic classes.
   * 
   */
  private static boolean isResourceOnClasspath(String resource) {
    try {
      ClassLoader cl = ClassLoader.getSystemClassLoader();
      URL url = cl.getResource(resource);

      if (url == null) {
        return false;
      }

      logger.info("[CI] System class loader found a resource '" + resource + "' from '" + url + "'.");
    } catch (Throwable t) {
      logger.error(t);
      return false;
    }
    return true;
  }

  private static boolean isAppServerPresent() {
    // look for WebSphere or WebLogic bootstrap classes
    if (isResourceOnClasspath("com/ibm/wsspi/bootstrap/WSPreLauncher.class") || isResourceOnClasspath("weblogic/Server.class")) {
      return true;
    }

    return false;
  }
}
