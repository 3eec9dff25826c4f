/*
 * Handles headless licensing by passing activation, seat, online/offline and status requests to
 * the licensing object from LicensingFactory and wrapping each outcome in a LicensingStatus.
 * getLicensingStatus reads the Watcher's last known status to choose between asking for the
 * pending activation state, reserving a seat and reading the current license. When Watcher reports
 * a new connection failure, it retries a few times, then passes the final status to Watcher. Trial
 * registration sends a plain HTTP GET and parses the JSON reply here, and a ping result is cached
 * for two minutes. A static initializer registers one instance as activation-finished listener,
 * which attaches metric-sending errors to each valid license.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

/**
 * Licensing backend for headless mode
 *
 */
public class JRebelLicensingCLI extends JRebelLicensing implements JRebelLicensing.ActivationFinishedListener {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensingCLI.class);
  /**
   * Caches for 120 seconds whether the registration endpoint answers a ping with status 0,
   * starting from false. The Callable returns false on any exception or non-zero status, so only a
   * ping answered with status 0 gives true. resetStaticCaches calls reset on this keeper.
   */
  private static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<Boolean>(2 * 60 * 1000L /*cache 120sec*/, false/*initial value*/, new Callable<Boolean>() {
    @Override
    public Boolean call() throws Exception {
      try {
        // getApiJsonResponse turns a non-200 HTTP reply into a JSON object carrying that HTTP
        // status. A 404, for example, becomes status 404, which is not 0, so it also ends in the
        // else branch and gives false.
        JSONObject jsonObject = getApiJsonResponse(log, HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + "?ping");
        Long status = (Long)jsonObject.get("status");
        if (status == 0L) {
          return true;
        }
        else {
          log.debug("Trial ping failed: {}", jsonObject.toJSONString());
        }
      }
      catch (Exception e) {
        log.error("trial API accessibility check failed: " + e.getMessage());
      }
      return false;
    }
  });

  static {
    //adds itself as listener about the results of activation actions
    JRebelLicensing.addActivationFinishedListener(new JRebelLicensingCLI());
  }

  @Override
  public void goOffline(int days) throws Licensing.ActivationException {
    LicensingFactory.getInstance().goOffline(days);
    // Watcher is woken only after the mode switch succeeded; an ActivationException from goOffline
    // propagates and skips the wakeup.
    Watcher.wakeup();
  }

  @Override
  public void goOnline() throws Licensing.ActivationException {
    LicensingFactory.getInstance().goOnline();
    Watcher.wakeup();
  }

  @Override
  @NotNull public LicensingStatus reserveSeat() throws Licensing.ActivationException {
    log.debug("reserveSeat()");
    Licensing.SDKLicenseInfo result = LicensingFactory.getInstance().reserveSeat();
    // An invalid result still returns a status with no license, holding the server error trimmed
    // of its suffix or a fixed fallback text when that error is null. An ActivationException from
    // reserveSeat propagates to the caller.
    if (result.isValid()) {
      return new LicensingStatus(result, null);
    }
    else {
      String errorMessage = JRebelLicensing.removeUnnecessarySuffix(result.getErrorMessage());

      return new LicensingStatus(null, errorMessage != null ? errorMessage : "Could not get a seat from License Server");
    }
  }

  @Override
  public LicensingStatus activateLicenseToken(String licenseToken, String email) {
    // Every \r and \n is removed, including ones inside the token, before activation; a null token
    // throws NullPointerException here.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", ""); // remove newlines

    // A null or blank email becomes an empty string, captured as final by the anonymous action.
    final String userEmail = StringUtils.trimToEmpty(email);

    // processOfflineTrial sends an offline connectivity message only when the result is a valid
    // license of type 129; every other result passes through unchanged.
    return processOfflineTrial(doActivationAction(new ActivationAction<String>() {
      @Override
      public Licensing.SDKLicenseInfo activate(String license) throws Licensing.ActivationException {
        return LicensingFactory.getInstance().activateFromKey(license, userEmail);
      }
    }, licenseToken));
  }

  @Override
  public LicensingStatus activateLicenseFile(File licenseFile) {
    // Unlike token activation, the result of file activation is not passed through the trial
    // connectivity check.
    return doActivationAction(new ActivationAction<File>() {
      @Override
      public Licensing.SDKLicenseInfo activate(File license) throws Licensing.ActivationException {
        return LicensingFactory.getInstance().activateFromFile(license);
      }
    }, licenseFile);
  }

  @Override
  @NotNull public LicensingStatus getLicensingStatus() {
    log.debug("getLicensingStatus()");
    LicensingStatus status = doCarefulWithFirstVersionOfLS3();

    // Retrying happens only when Watcher reports this status as a change to a license server
    // connection failure. Then up to three more attempts run, 5 seconds apart, and stop at the
    // first valid status, so the call can block for about 15 seconds plus the calls themselves.
    if (Watcher.isChangeToLSConnectionFailure(status)) {
      log.debug("should retry LS connection");
      int count = 0;
      while (++count <= 3 && !status.isValid()) {
        try {
          Thread.sleep(5000);
          log.debug("retry {}", count);

          status = doCarefulWithFirstVersionOfLS3();
        }
        catch (InterruptedException ignore) {
          // An interrupt ends the retries; the last status obtained is still passed to Watcher and
          // returned.
          break; //break out of loop
        }
      }
    }

    // Watcher receives the final status; doCarefulWithFirstVersionOfLS3 reads
    // Watcher.getLastLicensingStatus on the next call.
    Watcher.gotSomeLicensingStatus(status);
    return status;
  }

  /**
   * Reports status of the result of getLicensingStatusDirectly. Possibly doesn't get status from the server - no need for
   * this if activation status is used shortly before.
   */
  @NotNull private LicensingStatus doCarefulWithFirstVersionOfLS3() {
    log.trace("doCarefulWithFirstVersionOfLS3");
    // The branch depends on the last known activation status. A pending one triggers a fresh
    // activation query, after which confirmed reads the license and activated reserves a seat
    // first. Timeout or confirmation-email failure reuses the last status without any call.
    // Confirmed reads the license and activated reserves then reads. No last status, no activation
    // status or any other state reads the license directly.
    LicensingStatus lastKnownStatus = Watcher.getLastLicensingStatus();
    log.trace("lastKnownStatus " + lastKnownStatus);
    if (lastKnownStatus != null && lastKnownStatus.hasActivationStatus()) {
      ActivationStatus activationStatus = lastKnownStatus.getActivationStatus();

      if (activationStatus.isPending()) {
        //try to get possible changes in the beginning
        LicensingStatus status = getActivationStatus();
        if (status.hasActivationStatus() && status.getActivationStatus().isConfirmed()) {
          return getLicensingStatusDirectly();
        }
        else if (status.hasActivationStatus() && status.getActivationStatus().isActivated()) {
          return activateForUser();
        }

        // Either the activation is still pending or the query threw; the activation status itself
        // is returned, carrying no license.
        return status;
      }
      else {
        if (activationStatus.isTimeout() || activationStatus.isConfirmationEmailFailed()) {
          return lastKnownStatus; //nothing has changed, no need to go on asking from the server
        }
        else if (activationStatus.isConfirmed()) {
          return getLicensingStatusDirectly();
        }
        else if (activationStatus.isActivated()) {
          return activateForUser();
        }
      }
    }

    return getLicensingStatusDirectly();
  }

  /**
   * Tries to reserve a seat and only logs any failure, since the direct license read that follows
   * reports the resulting state either way.
   */
  @NotNull private LicensingStatus activateForUser() {
    log.debug("activate for user");
    try {
      reserveSeat();
      log.trace("reserved successfully");
    }
    catch (Licensing.ActivationException ae) {
      log.debug("reserve failed " + ae);
    } catch (Exception ae) {
      log.debug("reserve failed with general exception " + ae);
    }

    LicensingStatus ret = getLicensingStatusDirectly();
    log.debug("direct status " + ret);
    return ret;
  }

  /**
   * Reads the current license. An invalid one keeps its license info with its error, with a null
   * message or the no-license-found message replaced by one common text. An expired license keeps
   * its info with a fixed expiry text that LicensingStatus.isExpired matches exactly. Other
   * activation failures become an activation status without a license.
   */
  @NotNull private LicensingStatus getLicensingStatusDirectly() {
    log.debug("getLicensingStatus");
    try {
      Licensing.SDKLicenseInfo license = LicensingFactory.getInstance().getCurrentLicense();
      if (license.isValid()) {
        return new LicensingStatus(license, null);
      }
      else {
        String errorMessage = license.getErrorMessage();
        if (errorMessage == null) {
          errorMessage = "You do not have a valid license!";
        }
        else if (errorMessage.equals("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND")) {
          errorMessage = "You do not have a valid license!";
        }

        return new LicensingStatus(license, errorMessage);
      }
    }
    catch (Licensing.ExpiredLicenseException e) {
      return new LicensingStatus(e.getLicenseInfo(), "Your JRebel license has expired!");
    }
    catch (Licensing.ActivationException e) {
      log.debug("got ActivationException with faultCode: {}", e.getFaultCode());

      return new LicensingStatus(e);
    }
  }

  @Override
  public Boolean isTrialFootstepDetected() {
    try {
      LicensingFactory.getInstance().wasEvalHere();
      return false;
    }
    catch (Licensing.ActivationException ex) {
      if (ex.getFaultCode() == 19) {
        return true;
      }
    }
    return null;
  }

  @Override
  public Calendar getFoundTrialLicenseEndDate() {
    // The end date is only read from an ActivationException. Fault code 11 gives null, and fault
    // code 19 gives a Calendar whose millis are the fault string parsed as hexadecimal, e.g. fault
    // string "10" gives 16 ms after the epoch. A normal return, any other code or an unparsable
    // string ends in IllegalStateException.
    try {
      LicensingFactory.getInstance().getTrialEnd();
    }
    catch (Licensing.ActivationException ex) {
      if (ex.getFaultCode() == 11) {
        return null;
      }
      else if (ex.getFaultCode() == 19) {
        try {
          Calendar newcal = Calendar.getInstance();
          newcal.setTimeInMillis(Long.parseLong(ex.getFaultString(), 16));
          return newcal;
        }
        catch (Exception e) {

        }
      }
    }
    throw new IllegalStateException();
  }

  @Override
  @NotNull public LicensingStatus getActivationStatus() {
    log.debug("getActivationStatus()");
    try {
      // getPendingStatus returns a plain int code. It is wrapped in an ActivationException with no
      // message, so both paths build the status through the same constructor.
      int status = LicensingFactory.getInstance().getPendingStatus();
      return new LicensingStatus(new Licensing.ActivationException(status, null));
    }
    catch (Licensing.ActivationException e) {
      return new LicensingStatus(e);
    }
  }

  @Override
  public boolean isTrialRegistrationAvailable() {
    try {
      // Any exception from the cache counts as registration unavailable.
      return TRIAL_API_ACCESSIBILITY_FLAG.get();
    }
    catch (Exception ex) {
      return false;
    }
  }

  @Override
  public LicensingStatus registerTrial(TrialRegistrationFormData data) {
    final String registeredVia = data.getRegisteredVia();
    // The URL is the endpoint with data.toString() appended verbatim. A registered_via parameter
    // starting with '&' is added only when one is set.
    String jsonRequestUrl = HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + data.toString() +
                            (registeredVia != null ? ("&registered_via=" + registeredVia) : "");

    return processOnlineTrial(doActivationAction(new ActivationAction<String>() {
      @Override
      public Licensing.SDKLicenseInfo activate(String licenseInput) throws Licensing.ActivationException {
        try {
          // Goes through the protected instance overload, so a subclass can replace the HTTP call.
          // Status 0 with non-null content treats the content as a trial token.
          JSONObject jsonObject = getApiJsonResponse(licenseInput);
          Long status = (Long)jsonObject.get("status");
          String trialToken = (String)jsonObject.get("content");
          if (status == 0L && trialToken != null) {

            if (registeredVia != null) {
              // The registered-via value is stored in preferences only after a successful reply
              // and before the token is activated.
              PreferencesWrapper.getInstance().getStringPref("registered-via", null).setValue(registeredVia);
            }

            return LicensingFactory.getInstance().activateFromKey(trialToken, null);
          }

          log.debug(jsonObject.toJSONString());

          // Any other reply becomes fault code 3 with the raw JSON as its message; the catch below
          // wraps it again as fault 3.
          throw new Licensing.ActivationException(3, null, jsonObject.toJSONString());
        }
        catch (Exception e) {
          String overriddenMessage = e.toString();
          if (e instanceof Licensing.ActivationException) {
            Licensing.ActivationException ae = (Licensing.ActivationException)e;
            log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);

            if (18 == ae.getFaultCode()) {
              overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
            }
          }
          log.debug("Failed to register trial: " + e.toString());
          throw new Licensing.ActivationException(3, null, overriddenMessage);
        }
      }
    }, jsonRequestUrl));
  }

  public static void resetStaticCaches() {
    TRIAL_API_ACCESSIBILITY_FLAG.reset();
  }

  protected JSONObject getApiJsonResponse(String url) throws IOException, ParseException {
    return getApiJsonResponse(log, url);
  }

  /**
   * Sends a GET using the client's proxy settings for that URL and a 10 second timeout. A null URL
   * yields status -1, and a non-200 reply yields the HTTP status and reason phrase, both without
   * reading a body. A 200 body must parse to a JSON object, or a ParseException or
   * ClassCastException propagates.
   */
  protected static JSONObject getApiJsonResponse(Log log, String url) throws IOException, ParseException {
    if (url == null) {
      return makeJsonResponse( -1L, "Empty URL");
    }

    log.trace("getApiJsonResponse url=" + url);
    CloseableHttpClient httpclient =
            new HttpClientBuilder().withProxySettings(JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(new URL(url)))
            .withTimeout(10000).build();

    HttpResponse response = httpclient.execute(new HttpGet(url));
    int statusCode = response.getStatusLine().getStatusCode();
    log.debug(url + " - status:" + statusCode);
    if (statusCode != 200) {
      return makeJsonResponse(statusCode, response.getStatusLine().getReasonPhrase());
    }

    BufferedReader rd =
            new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    try {
      StringBuilder result = new StringBuilder();
      String line;
      // Lines are joined without separators; for JSON a line break is only whitespace between
      // tokens.
      while ((line = rd.readLine()) != null) {
        result.append(line);
      }
      // The entity is consumed before the finally block closes the reader and the client.
      EntityUtils.consume(response.getEntity());

      log.trace("result " + result.toString());

      JSONObject jsonObject = (JSONObject)new JSONParser().parse(result.toString());
      return jsonObject;
    }
    finally {
      IOUtils.closeQuietly(rd);
      httpclient.close();
    }
  }

  /**
   * Builds the same status/content shape that registerTrial and the ping read from server replies,
   * so local and HTTP errors are handled like server answers.
   */
  protected static JSONObject makeJsonResponse(long statusCode, String content) {
    JSONObject result = new JSONObject();
    result.put("status", statusCode);
    result.put("content", content);

    return result;
  }
  
  private LicensingStatus processOnlineTrial(LicensingStatus result) {
    if (isValidEvaluation(result)) {
      sendConnectivityMessage(false);
    }
    return result;
  }

    private LicensingStatus processOfflineTrial(LicensingStatus result) {
        if (isValidEvaluation(result)) {
            sendConnectivityMessage(true);
        }
        return result;
    }
    
    /**
     * License type 129 is the only type counted as a valid evaluation, on both the online and the
     * offline trial path.
     */
    private boolean isValidEvaluation(LicensingStatus result) {
        return result != null 
               && result.isValid() 
                  && 129 == result.license.getLicenseType();
    }

    /**
     * isOffline is true after token activation and false after online registration.
     */
    private void sendConnectivityMessage(boolean isOffline) {
        log.info("Sending connectivity message");

        Metrics metrics = IdeMetricsInstance.getInstance();
        metrics.sendConnectivityMessage(isOffline);
    }

  @Override
  public void onActivationFinished(LicensingStatus licensingStatus) {
    // Only valid licenses get an activation message, and the Properties from sendActivationMessage
    // becomes the license's extra data.
    Licensing.SDKLicenseInfo info = licensingStatus.license;
    if (info != null && info.isValid()) {
      info.setExtra(sendActivationMessage(info));
    }
  }

  private Properties sendActivationMessage(Licensing.SDKLicenseInfo info) {
    // Both callbacks write into this one Properties object under separate keys, so a callback that
    // runs after the method returns still adds to the returned object.
    final Properties errors = new Properties();
    log.info("Sending activation message");

    Metrics metrics = IdeMetricsInstance.getInstance();
    metrics.sendActivationMessage(info, new MessagingErrorCallback() {
      @Override
      public void callback(ReportMessage reportMessage, Exception exception) {
        errors.setProperty("mixpanel-browser-issue", extractInfo(exception));
      }
    }, new MessagingErrorCallback() {
      @Override
      public void callback(ReportMessage reportMessage, Exception exception) {
        errors.setProperty("mixpanel-core-issue", extractInfo(exception));
      }
    });

    return errors;
  }

  private String extractInfo(Exception e) {
    // A null exception gives an empty string; otherwise the message, or the class name when the
    // message is null.
    if(e == null) return "";
    return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
  }
}
