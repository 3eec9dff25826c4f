package com.talnolio.javarebel;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpDelete;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpPost;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpPut;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpUriRequest;
import org.zeroturnaround.bundled.org.apache.http.entity.ContentType;
import org.zeroturnaround.bundled.org.apache.http.entity.StringEntity;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;

import com.talnolio.javarebel.conf.RebelConfig;

/**
 * Talks to the licence server at the configured URL ({@link RebelConfig#getLicenseServerUrl()}),
 * in JSON: {@code POST /jrebel/license-status} tells of the licence, {@code POST /jrebel/leases}
 * leases a seat (online, or offline for some days), {@code PUT /jrebel/leases/<id>} renews it,
 * {@code DELETE /jrebel/leases/<id>} gives it back, {@code POST /jrebel/statistics} tells of
 * reloads. Each answer carries a {@code statusCode} ("SUCCESS" or the reason of a refusal); a lease
 * counts only with the server's signature.
 */
final class LicenseServerClient {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  static final String CLIENT_PROTOCOL_VERSION = "1.1";

  private final String serverUrl;
  private final CloseableHttpClient http;
  private String clientName = System.getProperty("user.name");
  private volatile String lastError;

  LicenseServerClient(ProxyProvider proxyProvider) {
    String url = RebelConfig.getLicenseServerUrl();
    this.serverUrl = url == null ? null : PathUtils.trimTrailingSlashes(url);
    this.http = url == null ? null : LicenseServerHttpClients.createHttpClient(proxyProvider, false);
  }

  String getServerUrl() {
    return serverUrl;
  }

  String getLastError() {
    return lastError;
  }

  void setClientName(String clientName) {
    this.clientName = clientName;
  }

  ServerResponse.LicenseTypeResponse activate() throws LicenseException {
    return status();
  }

  /** @throws LicenseException when the server can't be reached or refuses */
  ServerResponse.LicenseTypeResponse status() throws LicenseException {
    JSONObject json;
    try {
      json = call(new HttpPost(serverUrl + "/jrebel/license-status"), request());
    }
    catch (IOException e) {
      lastError = "Error connecting to License Server: " + e.getMessage();
      throw new LicenseException(lastError, e);
    }
    ServerResponse.LicenseTypeResponse response = new ServerResponse.LicenseTypeResponse(json);
    if (!"SUCCESS".equals(response.statusCode)) {
      lastError = LicenseServerMessages.getMessageOrDefault(response.statusCode, response.statusMessage);
      throw new LicenseException(lastError);
    }
    return response;
  }

  /**
   * @param offlineDays days of an offline lease, or -1 for an online one
   * @return the lease, or null (see {@link #getLastError()})
   */
  ServerLease requestLease(int offlineDays) {
    JSONObject request = request();
    request.put(RequestKeys.OFFLINE, Boolean.valueOf(offlineDays > 0));
    if (offlineDays > 0)
      request.put(RequestKeys.OFFLINE_DAYS, Integer.valueOf(offlineDays));
    return lease(new HttpPost(serverUrl + "/jrebel/leases"), request);
  }

  boolean updateLease(ServerLease lease) {
    return lease(new HttpPut(serverUrl + "/jrebel/leases/" + lease.getId()), request()) != null;
  }

  boolean deleteLease(ServerLease lease) {
    try {
      return "SUCCESS".equals(statusOf(call(new HttpDelete(serverUrl + "/jrebel/leases/" + lease.getId()), null)));
    }
    catch (IOException e) {
      lastError = e.getMessage();
      return false;
    }
  }

  boolean submitStatistics(StatisticsCollector.RedeployStatisticsEvent event, boolean quietly) {
    JSONObject request = request();
    request.put(RequestKeys.REDEPLOYS, Long.valueOf(event.getTime()));
    try {
      return "SUCCESS".equals(statusOf(call(new HttpPost(serverUrl + "/jrebel/statistics"), request)));
    }
    catch (IOException e) {
      if (!quietly)
        logger.warn("Submitting statistics failed: {}", e.getMessage());
      return false;
    }
  }

  /** @return -1: the licence server answers whether a seat is free, not how many there are */
  int getSeatCount() throws org.zeroturnaround.javarebel.Licensing.ActivationException {
    try {
      status();
      return -1;
    }
    catch (LicenseException e) {
      throw new org.zeroturnaround.javarebel.Licensing.ActivationException(5, e, e.getMessage());
    }
  }

  void close() {
    try {
      if (http != null)
        http.close();
    }
    catch (IOException e) {
      // nothing left to free
    }
  }

  private ServerLease lease(HttpEntityEnclosingRequestBase method, JSONObject request) {
    String randomness = (String) request.get(RequestKeys.RANDOMNESS);
    ServerResponse.LeaseResponse response;
    try {
      response = new ServerResponse.LeaseResponse(call(method, request));
    }
    catch (IOException e) {
      lastError = "Error connecting to License Server: " + e.getMessage();
      logger.warn(lastError);
      return null;
    }
    if (!"SUCCESS".equals(response.statusCode) || response.id == null) {
      lastError = LicenseServerMessages.getMessageOrDefault(response.statusCode, response.statusMessage);
      logger.warn("License Server refused the lease: {}", lastError);
      return null;
    }
    ServerLease lease = new ServerLease.Builder().leaseId(response.id).clientRandomness(randomness)
        .serverRandomness(response.serverRandomness).signature(Base64Codec.decode(response.signature))
        .company(response.company).licenseType(response.licenseType == null ? -1 : response.licenseType.intValue())
        .orderId(response.orderId).validFrom(response.validFrom).validUntil(response.validUntil)
        .serverGuid(response.serverGuid).serverVersion(response.serverVersion).zeroIds(response.zeroIds)
        .seatPoolType(response.seatPoolType).evaluation(response.evaluationLicense)
        .licenseValidFrom(response.licenseValidFrom).licenseValidUntil(response.licenseValidUntil)
        .offline(response.offline).build();
    if (!lease.isSignatureValid()) {
      lastError = LicenseServerMessages.getMessage("SIGNATURE_ERROR");
      logger.warn(lastError);
      return null;
    }
    return lease;
  }

  private JSONObject request() {
    JSONObject request = new JSONObject();
    request.put(RequestKeys.USERNAME, clientName);
    request.put(RequestKeys.GUID, installationGuid());
    request.put(RequestKeys.RANDOMNESS, Base64Codec.encode(Base64Codec.randomBytes(16)));
    request.put(RequestKeys.CLIENT_TIME, Long.valueOf(System.currentTimeMillis()));
    request.put(RequestKeys.CLIENT_PROTOCOL_VERSION, CLIENT_PROTOCOL_VERSION);
    return request;
  }

  static synchronized String installationGuid() {
    String guid = LicensePreferences.loadInstallationGuid();
    if (guid == null) {
      guid = UUID.randomUUID().toString();
      LicensePreferences.saveInstallationGuid(guid);
    }
    return guid;
  }

  private static String statusOf(JSONObject json) {
    return (String) json.get(ResponseKeys.STATUS_CODE);
  }

  private JSONObject call(HttpUriRequest method, Map<?, ?> request) throws IOException {
    if (request != null)
      ((HttpEntityEnclosingRequestBase) method).setEntity(new StringEntity(JSONValue.toJSONString(request), ContentType.APPLICATION_JSON));
    logger.debug("{} {}", method.getMethod(), method.getURI());
    HttpResponse response = http.execute(method);
    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
    Object json = JSONValue.parse(body);
    if (!(json instanceof JSONObject))
      throw new IOException("License Server answered HTTP " + response.getStatusLine().getStatusCode() + " without JSON");
    return (JSONObject) json;
  }
}
