package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

import com.talnolio.javarebel.conf.RebelConfig;

/**
 * The agent's licensing API: the current licence comes through the {@link LicenseChain}; a licence
 * file is checked by its {@link LicenseFileSource} and, when activated, kept as {@code jrebel.lic}
 * in the user's licence folder; a key is an online account authentication token; seats come from
 * the {@link LeaseManager}. The client library runs these as commands in the agent jar, or loads
 * this class by name.
 */
public class SDKLicensingImpl implements Licensing {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  private static String guid() {
    return LicenseServerClient.installationGuid();
  }

  @Override
  public SDKLicenseInfo getCurrentLicense() throws ActivationException {
    try {
      return new LicenseChain(null).acquireLicense().toLicenseInfo(guid());
    }
    catch (LicenseException e) {
      throw new ActivationException(ActivationException.INVALID_LICENSE, e, e.getMessage());
    }
  }

  @Override
  public SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException {
    SDKLicenseInfo info = validateFromFile(licenseFile);
    try {
      FileUtils.copyFile(licenseFile, new File(RebelConfig.getUserLicenseDir(), "jrebel.lic"));
    }
    catch (IOException e) {
      throw new ActivationException(ActivationException.LICENSE_FILE_WRITE, e);
    }
    LOG.infoEcho("Activated with license file {}", licenseFile);
    return info;
  }

  @Override
  public SDKLicenseInfo validateFromFile(File licenseFile) throws ActivationException {
    if (licenseFile == null || !licenseFile.isFile())
      throw new ActivationException(ActivationException.FILE_DOES_NOT_EXIST, null);
    License license;
    try {
      license = new LicenseFileSource(licenseFile.getPath()).acquireLicense();
    }
    catch (LicenseException e) {
      throw new ActivationException(ActivationException.INVALID_LICENSE, e, e.getMessage());
    }
    // the file source logs why it refused a file (unsigned, tampered, unreadable)
    if (license == null)
      throw new ActivationException(ActivationException.INVALID_LICENSE, null);
    return checked(license);
  }

  @Override
  public SDKLicenseInfo activateFromKey(String key, String email) throws ActivationException {
    SubscriptionToken token = requestToken(key);
    LicensePreferences.saveAuthToken(key.getBytes());
    LicensePreferences.saveSubscription(token);
    return checked(LicenseFactory.fromSubscription(token));
  }

  @Override
  public SDKLicenseInfo validateFromKey(String key) throws ActivationException {
    return checked(LicenseFactory.fromSubscription(requestToken(key)));
  }

  /** The online account's token for the key; refused unless it is signed and not expired. */
  private static SubscriptionToken requestToken(String key) throws ActivationException {
    if (key == null || key.trim().length() == 0)
      throw new ActivationException(ActivationException.INVALID_KEY_STRING, null);
    SubscriptionToken token;
    try {
      token = SubscriptionResponseParser.requestToken(key.trim().getBytes());
    }
    catch (IOException e) {
      throw new ActivationException(ActivationException.MYJREBEL_CONNECTION_ERROR, e);
    }
    if (token == null)
      throw new ActivationException(ActivationException.MYJREBEL_CONNECTION_ERROR, null);
    if (token.isLimitExceeded())
      throw new ActivationException(ActivationException.MYJREBEL_LIMIT_EXCEEDED, null);
    if (!token.isValidAndNotExpired())
      throw new ActivationException(ActivationException.INVALID_KEY_STRING, null);
    return token;
  }

  private SDKLicenseInfo checked(License license) throws ActivationException {
    SDKLicenseInfo info = license.toLicenseInfo(guid());
    if (!info.isValid()) {
      if (license.getValidUntil() != null && license.getValidUntil().getTimeInMillis() < System.currentTimeMillis())
        throw new ExpiredLicenseException(info);
      throw new ActivationException(info);
    }
    return info;
  }

  @Override
  public SDKLicenseInfo reserveSeat() throws ActivationException {
    if (!LicenseServerSource.isConfigured())
      throw new ActivationException(ActivationException.LS_NOT_CONFIGURED, null);
    License license = LeaseManager.getInstance().obtainLicense();
    SDKLicenseInfo info = license.toLicenseInfo(guid());
    if (!info.isValid())
      throw new ActivationException(ActivationException.LS_CONNECT_FAILURE, null, info.getErrorMessage(), info);
    return info;
  }

  @Override
  public void goOnline() throws ActivationException {
    LeaseManager.getInstance().returnOfflineSeat();
  }

  @Override
  public void goOffline(int numberOfOfflineLeaseDays) throws ActivationException {
    LeaseManager.getInstance().goOffline(numberOfOfflineLeaseDays);
  }

  @Override
  public int getPendingStatus() throws ActivationException {
    if (!LicenseServerSource.isConfigured())
      throw new ActivationException(ActivationException.LS_NOT_CONFIGURED, null);
    try {
      LeaseManager.getInstance().fetchStatus();
      return ActivationException.REBEL_CLIENT_CONFIRMED;
    }
    catch (LicenseException e) {
      throw new ActivationException(ActivationException.LS_CONNECT_FAILURE, e, e.getMessage());
    }
  }

  /** Evaluation licences are no more: a trace of an earlier one is all there is to find. */
  @Override
  public void wasEvalHere() throws ActivationException {
    if (LicensePreferences.loadEvalData() != null)
      throw new ActivationException(ActivationException.TRIAL_RECORD_FOUND, null);
  }

  @Override
  public void getTrialEnd() throws ActivationException {
    if (LicensePreferences.loadEvalData() != null)
      throw new ActivationException(ActivationException.TRIAL_LICENSE_EXPIRED, null);
  }

  @Override
  public void setProxyProvider(ProxyProvider proxyProvider) {
    LeaseManager.getInstance().setProxyProvider(proxyProvider);
  }
}
