package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.licensing.ProductType;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * A lease whose validity window is checked locally. The offline flag decides what the signature
 * covers: for offline leases the window itself, for online ones only the installation id and the
 * two randomness values.
 */
public final class OfflineLease {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");
    
  private final String installationId;
  private final Long leaseId;
  private final Integer productType;
  private final boolean offline;
	// not final because it is set after construction
	Calendar validFrom;
  private Calendar validUntil;
  private final String clientRandomness;
  private final String serverRandomness;
  private final byte[] signature;
  private final String company;
  private final String rebelVersion;
  private final String serverGuid;
  private final String serverVersion;
  private final List<String> zeroIds;
  private final String seatPoolType;
  private final boolean evaluationLicense;
  private final Calendar licenseValidFrom;
  private final Calendar licenseValidUntil;
  
  /**
   * Keeps the builder's references as they are, so the lease shares its Calendars, list and
   * signature array with the builder. The validity window is filled in afterwards by createFresh
   * or restore.
   */
  OfflineLease(Builder builder, boolean offline) {
    this.offline = offline;
    this.installationId = builder.installationId;
    this.leaseId = builder.leaseId;
    this.company = builder.company;
    this.clientRandomness = builder.clientRandomness;
    this.serverRandomness = builder.serverRandomness;
    this.signature = builder.signature;
    this.productType = builder.productType;
    this.rebelVersion = builder.rebelVersion;
    this.serverGuid = builder.serverGuid;
    this.serverVersion = builder.serverVersion;
    this.zeroIds = builder.zeroIds;
    this.seatPoolType = builder.seatPoolType;
    this.evaluationLicense = builder.evaluationLicense;
    this.licenseValidFrom = builder.licenseValidFrom;
    this.licenseValidUntil = builder.licenseValidUntil;
  }

  /**
   * Online lease. The window starts at creation time and its end comes from resetExpiry; any
   * validFrom or validUntil set on the builder is ignored. This is why verifySignature leaves the
   * window out for such leases.
   */
  private static OfflineLease createFresh(Builder builder) {
    OfflineLease lease = new OfflineLease(builder, false);
    lease.validFrom = Calendar.getInstance();
    lease.resetExpiry();
    return lease;
  }

  /**
   * Offline lease. The window is taken from the builder and is part of the signed data, so both
   * dates must be set and must match the signed values to the millisecond. If either date is null,
   * isValidNow and toString throw.
   */
  static OfflineLease restore(Builder builder) {
    OfflineLease lease = new OfflineLease(builder, true);
    lease.validFrom = builder.validFrom;
    lease.validUntil = builder.validUntil;
    return lease;
  }

  public final Calendar getValidFrom() {
    return validFrom;
  }

  public final Calendar getValidUntil() {
    return validUntil;
  }

  public final String getCompany() {
    return company;
  }

  public final String getValidUntilText() {
    return DateFormats.format(validUntil);
  }

  public final Long getLeaseId() {
    return leaseId;
  }

  private String getInstallationId() {
    return installationId;
  }

  public final String getClientRandomness() {
    return clientRandomness;
  }

  public final String getServerRandomness() {
    return serverRandomness;
  }

  public final byte[] getSignature() {
    // TODO Prevent content modification?
    return signature;
  }

  public final boolean isOffline() {
    return offline;
  }

  public final String getRebelVersion() {
    return rebelVersion;
  }

  public final Integer getProductType() {
    return productType;
  }
  public final String getServerGuid() {
    return serverGuid;
  }
  
  public final String getServerVersion() {
	return serverVersion;
  }
  
  public final List<String> getZeroIds() {
    return zeroIds;
  }
  
  public final String getSeatPoolType() {
    return seatPoolType;
  }
  
  public final boolean isEvaluationLicense() {
    return evaluationLicense;
  }

  @Override
  public final String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("leaseId", leaseId)
      .append("offline", offline)
      .append("clientRandomness", clientRandomness)
      .append("serverRandomness", serverRandomness)
      .append("validFrom", validFrom.getTime())
      .append("validUntil", validUntil.getTime())
      .append("serverGuid", serverGuid)
      .append("serverVersion", serverVersion)
      .append("zeroIds", zeroIds)
      .append("seatPoolType", seatPoolType)
      .append("evaluationLicense", evaluationLicense)
      .toString();
  }

  /**
   * Moves only the end of the window and keeps validFrom.
   */
  public final void resetExpiry() {
    // set time
    Calendar validUntil = Calendar.getInstance();

    // Example: a reset at 10:00 gives 11:00 for an LS_MANAGED product type, and 10:02 for any
    // other type or a null one.
    if (ProductType.LS_MANAGED.getId().equals(productType)) {
      // 1h of validity
      validUntil.add(Calendar.HOUR, 1);
    } else {
      // 2m of validity
      validUntil.add(Calendar.MINUTE, 2);
    }

    this.validUntil = validUntil;
  }

  public final boolean verifySignature() {
    String signedString;
    if (offline) {
      signedString = LeaseSignatureData.forOfflineLease(this.installationId, this.validFrom.getTimeInMillis(), this.validUntil.getTimeInMillis(), this.clientRandomness, this.serverRandomness);
    } else {
      signedString = LeaseSignatureData.forOnlineLease(this.installationId, this.clientRandomness, this.serverRandomness);
    }

    // getBytes uses the platform default charset, so for non-ASCII values the bytes being verified
    // depend on that setting.
    return SignatureVerifier.verify(signedString.getBytes(), this.signature);
  }

  public final boolean isValidNow() {
    long currentTime = System.currentTimeMillis();
    long fromTime = validFrom.getTimeInMillis();
    long toTime = validUntil.getTimeInMillis();

    // Both ends of the window are inclusive. A window ending more than six months ahead is refused
    // even when the current time lies inside it.
    if (currentTime >= fromTime && currentTime <= toTime && !isClockSkewed()) {
      return true;
    } else {
      // The skew is recorded in the preferences only when the current time is inside the window.
      // The before and after cases are only logged.
      if (currentTime < fromTime) {
        logger.info("(license not valid because current time is *before* validity window)");
      } else if (currentTime > toTime) {
        logger.info("(license not valid because current time is *after* validity window)");
      } else if (isClockSkewed()) {
        // If there's something wrong with date or time then record it in the preferences file
        final Preferences prefs = PreferencesFactory.getInstance(RebelFileLayout
          .getPreferredMetaDataDir());
        prefs.put("license-server.dateutil-error", String.valueOf(System.currentTimeMillis()));
      }

      return false;
    }
  }

  /**
   * <p>This method tries to detect if the dates we have are correctly updated. This is done by checking if
   * the end of the validity window is more than six months into the future. If the time and date is correctly
   * updated we should never have such far time. And if yes then our validUntil is just wrong.</p>
   */
  private boolean isClockSkewed() {
    // Simply say that the time is wrong if we have more then 6 month period
    Calendar sixMonthsFromNow = Calendar.getInstance();
    sixMonthsFromNow.add(Calendar.MONTH, 6);
    // Example: checked on 1 January, a validUntil of 2 July counts as skewed and one of 30 June
    // does not.
    return sixMonthsFromNow.before(validUntil);
  }

  public final void saveOffline() {
    // Only offline leases are written to storage. Online ones are logged and not stored.
    if (offline) {
      OfflineLeaseStorage.save(this);
    } else {
      logger.info("Not saving LSLicenseDto that is not an offline lease!");
    }
  }

  public static OfflineLease loadOffline() {
    OfflineLease lease = OfflineLeaseStorage.load();

    if (lease == null) {
      return null;
    }

    // Returns null both when nothing is stored and when the signature check fails. Expiry is not
    // checked here; callers test isValidNow themselves.
    if (!lease.verifySignature()) {
      logger.warnEcho("Signature validation for offline lease information FAILED! Unable use the offline lease.");
      return null;
    }

    return lease;
  }

  public final Calendar getLicenseValidFrom() {
    return this.licenseValidFrom;
  }

  public final Calendar getLicenseValidUntil() {
    return this.licenseValidUntil;
  }

  public static class Builder {
    /**
     * Set to this installation's id when the builder is created. The setter is private, so outside
     * callers cannot change it.
     */
    private String installationId = InstallationInfo.getId();
    private Long leaseId;
    private String clientRandomness;
    private String serverRandomness;
    private byte[] signature;
    private String company;
    private Integer productType;
    private String rebelVersion;
    private Calendar validFrom;
    private Calendar validUntil;
	private Calendar licenseValidFrom;
    private Calendar licenseValidUntil;
    private String serverGuid;
    private String serverVersion;
    private List<String> zeroIds;
    private String seatPoolType;
    private boolean evaluationLicense;

    /**
     * build always marks the lease offline and uses the builder's window. buildUnsigned marks it
     * online and opens a fresh window starting now.
     */
    public final OfflineLease build() {
      return restore(this);
    }

    public final OfflineLease buildUnsigned() {
      return createFresh(this);
    }

    private Builder setInstallationId(String installationId) {
      this.installationId = installationId;
      return this;
    }

    public final Builder setLeaseId(Long leaseId) {
      this.leaseId = leaseId;
      return this;
    }

    public final Builder setClientRandomness(String clientRandomness) {
      this.clientRandomness = clientRandomness;
      return this;
    }

    public final Builder setServerRandomness(String serverRandomness) {
      this.serverRandomness = serverRandomness;
      return this;
    }

    public final Builder setSignature(byte[] signature) {
      this.signature = signature;
      return this;
    }

    public final Builder setCompany(String company) {
      this.company = company;
      return this;
    }

    public final Builder setProductType(Integer productType) {
      this.productType = productType;
      return this;
    }

    public final Builder setRebelVersion(String rebelVersion) {
      this.rebelVersion = rebelVersion;
      return this;
    }

    public final Builder setValidFrom(Calendar validFrom) {
      this.validFrom = validFrom;
      return this;
    }

    public final Builder setValidUntil(Calendar validUntil) {
      this.validUntil = validUntil;
      return this;
    }

    public final Builder setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
      return this;
    }

    public final Builder setServerVersion(String serverVersion) {
      this.serverVersion = serverVersion;
      return this;
    }

    public final Builder setZeroIds(List<String> zeroIds) {
      this.zeroIds = zeroIds;
      return this;
    }

    public final Builder setSeatPoolType(String seatPoolType) {
      this.seatPoolType = seatPoolType;
      return this;
    }

    public final Builder setEvaluationLicense(boolean evaluationLicense) {
      this.evaluationLicense = evaluationLicense;
      return this;
    }

	public final Builder setLicenseValidFrom(Calendar licenseValidFrom) {
	  this.licenseValidFrom = licenseValidFrom;
	  return this;
	}

	public final Builder setLicenseValidUntil(Calendar licenseValidUntil) {
	  this.licenseValidUntil = licenseValidUntil;
	  return this;
	}
    
  }

}
