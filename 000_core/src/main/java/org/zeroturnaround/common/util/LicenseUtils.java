package org.zeroturnaround.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Licensing facts the IDE side shows or acts on: a trace of an earlier trial, where the licence
 * comes from, and the expiry dates as the panels show them.
 */
public class LicenseUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseUtils.class);

  /** Whether the IDE's adapter found a trial used here before; unknown counts as none. */
  public static boolean hasFootprintOfTrial() {
    return Boolean.TRUE.equals(JRebelClientAdapter.getInstance().hasTrialFootstep());
  }

  /** The end of the trial found here before, or null when none was found. */
  public static Calendar getDetectedTrialEndDate() {
    return JRebelClientAdapter.getInstance().getTrialUntil();
  }

  /** The expiry of a licence with its own end date, e.g. "March 5, 2027". */
  public static String getExpiryDateDisplayStringForDedicatedLicense(Date date) {
    return new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(date);
  }

  /** The expiry of an offline seat, to the minute, e.g. "March 5, 2027 14:30". */
  public static String getExpiryDateDisplayStringForOfflineLease(Date date) {
    return new SimpleDateFormat("MMMM d, yyyy HH:mm", Locale.ENGLISH).format(date);
  }

  public static void traceLog(LicensingStatus status) {
    log.trace("licensing status: {}", status);
  }

  /** Whether the status's licence came from a licence server. */
  public static boolean isSourceLicenseServer(LicensingStatus status) {
    return status.hasLicense() && status.license.getLicenseSource() == LicenseSource.SERVER;
  }

  /** Whether the licence source the user picked (rebel.preferred.license) is a licence server (1). */
  public static boolean isPreferredLicenseServer() {
    Integer preferred = JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
    return preferred != null && preferred == 1;
  }
}
