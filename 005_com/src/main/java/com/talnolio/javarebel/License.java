package com.talnolio.javarebel;

import java.io.File;
import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

/**
 * A licence that a source found: who holds it, its kind and validity, or the reason it can't be
 * used ({@link #getError()}).
 */
public class License {

  protected final int source;
  protected String uid;
  protected String name;
  protected String organization;
  protected String email;
  protected String comment;
  protected String orderId;
  protected LicenceType licenseType;
  protected int limit;
  protected Calendar validFrom;
  protected Calendar validUntil;
  protected File licenseFile;
  protected boolean offline;
  protected int lsTokenType = SDKLicenseInfo.LS_TOKEN_TYPE_UNSPECIFIED;
  private LicenseException error;

  protected License(int source) {
    this.source = source;
  }

  /** No licence, as a source answers when it has an error to tell. */
  public static License empty() {
    return new License(SDKLicenseInfo.LICENSE_SOURCE_NONE);
  }

  public void setError(LicenseException error) {
    this.error = error;
  }

  public LicenseException getError() {
    return error;
  }

  /** Sets the error when the licence's dates don't cover the present. */
  public void validate() {
    Calendar now = Calendar.getInstance();
    if (error != null)
      return;
    if (validUntil != null && validUntil.before(now))
      error = new LicenseException("LICENSE EXPIRED ON " + DateConverter.format(validUntil));
    else if (validFrom != null && validFrom.after(now))
      error = new LicenseException("LICENSE NOT VALID BEFORE " + DateConverter.format(validFrom));
  }

  /** @return true when the licence can be used now */
  public boolean isValid() {
    validate();
    return error == null && licenseType != null && licenseType != LicenceType.UNLICENSED;
  }

  public LicenceType getLicenseType() {
    return licenseType;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public String getErrorMessage() {
    return error != null ? error.getMessage() : isValid() ? null : "No valid license";
  }

  /** The licence as the licensing API tells of it. */
  public SDKLicenseInfo toLicenseInfo(String guid) {
    int type = licenseType == null ? SDKLicenseInfo.LICENSE_TYPE_UNLICENSED : SDKLicenseInfo.LICENSE_TYPE_UNLICENSED + licenseType.ordinal();
    return fill(new SDKLicenseInfoImpl.Builder()).uid(uid).guid(guid).licenseSource(source).licenseType(type).valid(isValid())
        .validFrom(validFrom).validUntil(validUntil).licenseeName(name).licenseeOrganization(organization).email(email)
        .additionalInfo(comment).orderId(orderId).licenseFile(licenseFile).offlineLease(offline).lsTokenType(lsTokenType)
        .areSeatsUnlimited(limit <= 0).numberOfSeats(limit).errorMessage(getErrorMessage())
        .typeAsString(licenseType == null ? LicenceType.UNLICENSED.name() : licenseType.name())
        .sourceAsString(SDKLicenseInfo.LICENSES.get(source)).build();
  }

  /** Adds what only this kind of licence knows. */
  protected SDKLicenseInfoImpl.Builder fill(SDKLicenseInfoImpl.Builder builder) {
    return builder;
  }
}
