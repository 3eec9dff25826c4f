/*
 * Holds one snapshot of the licensing state: a license, an error message, and an optional
 * activation status. Each constructor fills these from a different source (a pending server
 * status, a license plus error, an activation exception or an Either). Every public query reads
 * only those fields, apart from isLicenseServerConnectionFailure, which also reads the global
 * configuration. toEither turns the snapshot into a license-or-message result, and equals compares
 * snapshots field by field so that a changed state can be told apart from an unchanged one.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;

import org.apache.commons.lang3.ObjectUtils;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

/**
 * Container for license information.
 */
public class LicensingStatus {

  /**
   * One day in milliseconds, used as the divisor when evaluationExpiryDays turns a remaining time
   * span into whole days.
   */
  private static final long MS_PER_DAY = TimeAmount.days(1).toMilliseconds();

  /**
   * Stays null for pending-status, exception and loading snapshots, and for an Either holding its
   * left side.
   */
  public final Licensing.SDKLicenseInfo license;
  public final String error;
  /**
   * Only the pending-status and activation-exception constructors set this; the other two
   * constructors leave it null.
   */
  public final ActivationStatus activationStatus;
  /**
   * Set to true only by createInitialLoadingStatus; every constructor leaves it false.
   */
  private boolean isLoading = false;

  /**
   * this is the status we get from the server, before the license info is ready
   *
   * @param pendingStatus
   *          activation status
   */
  public LicensingStatus(ActivationStatus pendingStatus) {
    this.license = null;
    // A pending status carries no license yet, so its message becomes the error and hasError()
    // reports true whenever that message is non-null.
    this.error = JRebelLicensing.removeUnnecessarySuffix(pendingStatus.getMessage());
    this.activationStatus = pendingStatus;
  }

  /**
   * @param license
   *          license info
   * @param error
   *          error message
   */
  public LicensingStatus(Licensing.SDKLicenseInfo license, String error) {
    this.license = license;
    this.error = JRebelLicensing.removeUnnecessarySuffix(error);
    this.activationStatus = null;
  }

  /**
   * @param activationException
   *          activation exception
   */
  public LicensingStatus(Licensing.ActivationException activationException) {
    this.license = null;
    this.error = JRebelLicensing.removeUnnecessarySuffix(JRebelLicensing.getActivationExceptionFaultString(activationException));
    // The fault string is fetched twice: the error field gets the trimmed form, while the
    // activation status keeps the untrimmed string with the fault code.
    this.activationStatus = new ActivationStatus(activationException.getFaultCode(), JRebelLicensing.getActivationExceptionFaultString(activationException));

  }

  public LicensingStatus(Either<String, Licensing.SDKLicenseInfo> either) {
    // The right side becomes the license and the left side becomes the error; whichever side is
    // absent leaves its field null.
    this.license = (either.isRight() ? either.getRight() : null);
    this.error = JRebelLicensing.removeUnnecessarySuffix(either.isLeft() ? either.getLeft() : null);
    this.activationStatus = null;
  }

  public Either<String, Licensing.SDKLicenseInfo> toEither() {
    // Succeeds only when there is no error, a license is present and the license itself reports
    // valid.
    if (isValid()) {
      return Either.right(license);
    } else {
      // Falls back to a generic message when the status is invalid without an error, for example a
      // license object whose own isValid() is false.
      return Either.left(hasError() ? error : "You do not have a valid license!");
    }
  }

  public static LicensingStatus createInitialLoadingStatus() {
    LicensingStatus status = new LicensingStatus((Licensing.SDKLicenseInfo) null, "Checking license status...");
    // The error text is non-null, so this status reports hasError() true and isValid() false until
    // it is replaced.
    status.isLoading = true;
    return status;
  }

  public boolean isLoading() {
    return this.isLoading;
  }

  public boolean hasLicense() {
    return this.license != null;
  }

  public boolean hasServerLicense() {
    // Only license sources 1, 2 and 3 count here; any other source, 0 included, gives false.
    return hasLicense() && (2 == this.license.getLicenseSource() || 3 == this.license.getLicenseSource()
        || 1 == this.license.getLicenseSource());
  }

  /**
   * A license whose license source is missing (0) does not count as a valid license type.
   */
  public boolean hasValidLicenseType() {
    return hasLicense() && this.license.getLicenseSource() != 0;
  }

  public boolean hasError() {
    return this.error != null;
  }

  public boolean isValid() {
    // An error blocks validity even when a valid license is attached.
    return !hasError() && hasLicense() && this.license.isValid();
  }

  public boolean isLicenseServerConnectionFailure() {
    // The error must match this exact text; any other wording does not count as a networking
    // error.
    boolean isNetworkingError = "License server connection failed.".equals(this.error);
    Integer preferredLicense = (Integer) JRebelConfiguration.getDefault().preferredLicense().getValue();
    // All three must hold: the configured preferred license is 1, a license is present, and its
    // source is 0. Otherwise the result is false even when the connection-failure message is set.
    if (preferredLicense != null && preferredLicense.equals(1) && this.license != null
        && this.license.getLicenseSource() == 0) {
      return isNetworkingError;
    }
    return false;
  }

  public boolean isExpired() {
    // Expiry is detected only by an exact match on the error text, not from the license dates.
    return "Your JRebel license has expired!".equals(this.error);
  }

  public Integer evaluationExpiryDays() {
    int licenseType = this.license.getLicenseSource();
    // Days are counted only for license source 5 with a known end date; every other case returns
    // null.
    if ((5 == licenseType) && (this.license.getValidUntil() != null)) {
      long current = Calendar.getInstance().getTimeInMillis();
      long validUntil = this.license.getValidUntil().getTimeInMillis();
      long ms = validUntil - current;
      long days = (ms / MS_PER_DAY);
      // Integer division truncates toward zero before adding 1: 2.5 days left gives 2 + 1 = 3, 0.5
      // days past gives 0 + 1 = 1, and 1.5 days past gives -1 + 1 = 0.
      return (int) (days + 1);
    } else {
      return null;
    }
  }

  @Override
  public String toString() {
    return "LicensingStatus [ hasLicense = " + hasLicense() + "; hasValidLicenseType=" + hasValidLicenseType() + "; isValid=" + isValid()
        + "; errMessage = '" + error + "'; activationStatus=" + activationStatus + "; ]";
  }

  public boolean hasActivationStatus() {
    return this.activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return this.activationStatus;
  }

  /**
   * Compares two SDKLicenseInfo objects.
   *
   * @param mine
   *          One SDKLicenseInfo
   * @param other
   *          Another SDKLicenseInfo
   * @return true if both are equal, false otherwise
   */
  private static boolean licenseEquals(final Licensing.SDKLicenseInfo mine, final Licensing.SDKLicenseInfo other) {
    // The first four properties are compared with !=, the rest with ObjectUtils.equals, which
    // treats two nulls as equal.
    if (mine.isValid() != other.isValid()) {
      return false;
    }
    if (mine.getLicenseType() != other.getLicenseType()) {
      return false;
    }
    if (mine.getLicenseSource() != other.getLicenseSource()) {
      return false;
    }
    if (mine.isOfflineLease() != other.isOfflineLease()) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getValidFrom(), other.getValidFrom())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getValidUntil(), other.getValidUntil())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getLicenseeName(), other.getLicenseeName())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getLicenseeOrganization(), other.getLicenseeOrganization())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getEMail(), other.getEMail())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getLicenseLocation(), other.getLicenseLocation())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getLicenseFile(), other.getLicenseFile())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getAdditionalInfo(), other.getAdditionalInfo())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getErrorMessage(), other.getErrorMessage())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getUid(), other.getUid())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getGuid(), other.getGuid())) {
      return false;
    }
    if (!ObjectUtils.equals(mine.getOrderId(), other.getOrderId())) {
      return false;
    }
    return true;
  }

  /**
   * Compares two LicensingStatus objects.
   *
   * @param obj
   *          Other object
   * @return true if status equal, false otherwise
   */
  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof LicensingStatus)) {
      return false;
    }
    final LicensingStatus other = (LicensingStatus) obj;

    // The same reference or two nulls skip the field comparison; exactly one null means unequal,
    // otherwise the licenses are compared field by field.
    if (this.license != other.license) {
      if (this.license == null) {
        return false;
      }
      if (other.license == null) {
        return false;
      }

      if (!licenseEquals(this.license, other.license)) {
        return false;
      }
    }

    // isLoading is never compared, so a loading status equals a non-loading one with the same
    // license, error and activation status.
    if (!ObjectUtils.equals(this.error, other.error)) {
      return false;
    }

    if (this.activationStatus != other.activationStatus) {
      if (this.activationStatus == null) {
        return false;
      }
      // This branch runs only when the references differ, so a null activation status on the other
      // side is handed to ActivationStatus.equals.
      if (!this.activationStatus.equals(other.activationStatus)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Not implemented, as not needed yet.
   */
  @Override
  public int hashCode() {
    // Any hash-based collection that calls this throws, so instances cannot serve as HashMap keys
    // or HashSet members.
    throw new UnsupportedOperationException("Implement when you need it");
  }
}
