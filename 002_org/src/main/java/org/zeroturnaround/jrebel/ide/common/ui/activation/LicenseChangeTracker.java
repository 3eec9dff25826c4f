package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Calendar;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Compares a new licensing status with the one seen first (null when none was known) and tells
 * what the change was: a trial started, a paid license activated for the first time, or a paid
 * license renewed.
 */
public class LicenseChangeTracker {
  private final LicensingStatus initialStatus;
  private boolean trialActivated;
  private boolean licenseActivatedForFirstTime;
  private boolean licenseRenewed;

  public LicenseChangeTracker(@Nullable LicensingStatus initialStatus) {
    this.initialStatus = initialStatus;
  }

  public void compareToInitialLicenseStatus(LicensingStatus newStatus) {
    boolean wasValid = initialStatus != null && initialStatus.isValid();
    boolean wasPaid = initialStatus != null && initialStatus.hasLicense() && !initialStatus.isEvaluation();
    boolean isValidTrial = newStatus.isValid() && newStatus.isEvaluation();
    boolean isValidPaid = newStatus.isValid() && !newStatus.isEvaluation();

    trialActivated = isValidTrial && !(wasValid && initialStatus.isEvaluation());
    licenseActivatedForFirstTime = isValidPaid && !wasPaid;
    // A paid license that was invalid (expired) before, or now runs longer than before.
    licenseRenewed = isValidPaid && wasPaid && (!wasValid || later(newStatus, initialStatus));
  }

  private static boolean later(LicensingStatus newStatus, LicensingStatus oldStatus) {
    Calendar newUntil = newStatus.license.getValidUntil();
    Calendar oldUntil = oldStatus.license.getValidUntil();
    return newUntil != null && oldUntil != null && newUntil.after(oldUntil);
  }

  public boolean isTrialActivated() {
    return trialActivated;
  }

  public boolean isLicenseActivatedForFirstTime() {
    return licenseActivatedForFirstTime;
  }

  public boolean isLicenseRenewed() {
    return licenseRenewed;
  }
}
