package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.licensing.LicenseServerMode;

import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang.builder.ToStringStyle;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * No mutable static instance here! \o/
 */
public final class LicenseServerLease {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  /** Generated ident, used for signature */
  private final String clientId;
  private final Long leaseId;

  private final boolean offline;

  private final String clientGuid;
  private final String clientRandomness;
  private final String serverRandomness;
  private final byte[] signature;
  private final String licenceType;
  private final Integer seats;
  private final String serverGuid;
  private final String serverVersion;
  private final List<String> zeroIds;
  private final String seatPoolType;
  private final boolean evaluationLicense;
  private final Calendar originalValidFrom;
  private final Calendar originalValidUntil;

  /** Online lease is valid just for moment only */
  Calendar validFrom;
  /** Online lease is valid just for moment only */
  private Calendar validUntil;

  /**
   * The validity window is not copied here. newOnlineLease and fromBuilder each set it
   * differently.
   */
  LicenseServerLease(LicenseServerLeaseBuilder builder, boolean offline) {
    this.offline = offline;
    this.clientId = builder.clientId;
    this.leaseId = builder.leaseId;
    this.clientGuid = builder.clientGuid;
    this.clientRandomness = builder.clientRandomness;
    this.serverRandomness = builder.serverRandomness;
    this.signature = builder.signature;
    this.seats = builder.seats;
    this.licenceType = builder.licenceType;
    this.serverGuid = builder.serverGuid;
    this.serverVersion = builder.serverVersion;
    this.zeroIds = builder.zeroIds;
    this.seatPoolType = builder.seatPoolType;
    this.evaluationLicense = builder.evaluationLicense;
    this.originalValidFrom = builder.originalValidFrom;
    this.originalValidUntil = builder.originalValidUntil;
  }

  private static LicenseServerLease newOnlineLease(LicenseServerLeaseBuilder builder) {
    LicenseServerLease lease = new LicenseServerLease(builder, false);
    lease.validFrom = Calendar.getInstance();
    lease.refreshExpiry();
    return lease;
  }

  static LicenseServerLease fromBuilder(LicenseServerLeaseBuilder builder) {
    LicenseServerLease lease = new LicenseServerLease(builder, true);
    // Offline leases keep the server-issued window, which is part of the signed payload in
    // verifySignature.
    lease.validFrom = builder.validFrom;
    lease.validUntil = builder.validUntil;
    return lease;
  }

  /**
   * @return lease creation time, but *only* if acquired from the server on this exact moment, otherwise an estimate
   */
  public Calendar getValidFrom() {
    return validFrom;
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public String getClientGuid() {
    return clientGuid;
  }

  public String getValidUntilText() {
    return CalendarUtils.format(validUntil);
  }

  public Long getLeaseId() {
    return leaseId;
  }

  private String getClientId() {
    return clientId;
  }

  public String getClientRandomness() {
    return clientRandomness;
  }

  public String getServerRandomness() {
    return serverRandomness;
  }

  public byte[] getSignature() {
    return signature;
  }

  public boolean isOffline() {
    return offline;
  }

  public String getLicenceType() {
    return licenceType;
  }

  public Integer getSeats() {
    return seats;
  }

  public String getServerGuid() {
    return serverGuid;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  public List<String> getZeroIds() {
    return zeroIds;
  }

  public String getSeatPoolType() {
    return seatPoolType;
  }

  public boolean isEvaluationLicense() {
    return evaluationLicense;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
            .append("leaseId", this.leaseId)
            .append("offline", this.offline)
            .append("clientRandomness", this.clientRandomness)
            .append("serverRandomness", this.serverRandomness)
            .append("validFrom", validFrom.getTime())
            .append("validUntil", validUntil.getTime())
            .append("serverGuid", this.serverGuid)
            .append("serverVersion", this.serverVersion)
            .append("zeroIds", this.zeroIds)
            .append("seatPoolType", this.seatPoolType)
            .append("evaluationLicense", this.evaluationLicense)
            .toString();
  }

  public void refreshExpiry() {
    Calendar extendedUntil = Calendar.getInstance();
    // The seat count is compared against the LS_MANAGED mode code. A match extends validity by one
    // hour, anything else by two minutes. For example, a refresh at 10:00 gives 11:00 or 10:02.
    if (LicenseServerMode.LS_MANAGED.getCode().equals(seats)) {
      extendedUntil.add(Calendar.HOUR, 1);
    } else {
      extendedUntil.add(Calendar.MINUTE, 2);
    }
    this.validUntil = extendedUntil;
  }

  /**
   * Offline payloads include the validity window in milliseconds, so altering either stored date
   * makes verification fail. Online payloads cover only the client id and both randomness values.
   */
  public boolean verifySignature() {
    String payload;
    if (offline) {
      payload = SignedPayloadBuilder.buildOffline(clientId, validFrom.getTimeInMillis(), validUntil.getTimeInMillis(), clientRandomness, serverRandomness);
    } else {
      payload = SignedPayloadBuilder.buildOnline(clientId, clientRandomness, serverRandomness);
    }
    return SignatureVerifier.verify(payload.getBytes(), signature);
  }

  /**
   * Checks that we have a valid lease.
   * With sanity check for date util errors.
   *
   * @return true, if this lease is valid now, false otherwise
   */
  public boolean isValidNow() {
    long currentTimeMillis = System.currentTimeMillis();
    long leaseValidFrom = validFrom.getTimeInMillis();
    long leaseValidUntil = validUntil.getTimeInMillis();
    // Both bounds are inclusive. An expiry more than six months ahead is rejected even when the
    // current time lies inside the window.
    if (currentTimeMillis >= leaseValidFrom && currentTimeMillis <= leaseValidUntil && !isValidityTooLong()) {
      return true;
    }
    if (currentTimeMillis < leaseValidFrom) {
      logger.info("(license not valid because current time is *before* validity window)");
    } else if (currentTimeMillis > leaseValidUntil) {
      logger.info("(license not valid because current time is *after* validity window)");
    } else if (isValidityTooLong()) {
      Preferences prefs = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
      prefs.put("license-server.dateutil-error", String.valueOf(System.currentTimeMillis()));
    }
    return false;
  }

  /**
   * Sanity check for DateUtil error.
   *
   * @return true if license.validUntil > 6 months, false otherwise
   */
  private boolean isValidityTooLong() {
    Calendar sixMonthsOn = Calendar.getInstance();
    sixMonthsOn.add(Calendar.MONTH, 6);
    return sixMonthsOn.before(validUntil);
  }

  public void saveOffline() {
    // Only offline leases are persisted. Online ones expire within minutes anyway.
    if (!offline) {
      logger.info("Not saving LSLicenseDto that is not an offline lease!");
      return;
    }
    AuthTokenStore.save(this);
  }

  public static LicenseServerLease loadOffline() {
    LicenseServerLease lease = AuthTokenStore.load();
    if (lease == null) return null;
    // A stored lease whose signature does not match is ignored, and the file is not deleted here.
    if (!lease.verifySignature()) {
      logger.warnEcho("Signature validation for offline lease information FAILED! Unable use the offline lease.");
      return null;
    }
    return lease;
  }

  public Calendar getOriginalValidFrom() {
    return originalValidFrom;
  }

  public Calendar getOriginalValidUntil() {
    return originalValidUntil;
  }

  public static class LicenseServerLeaseBuilder {

    /**
     * Defaults to this installation's client id, which is part of the signed payload.
     */
    private String clientId = InstallationIds.getClientId();
    private Long leaseId;
    private String clientRandomness;
    private String serverRandomness;
    private byte[] signature;
    private String clientGuid;
    private Integer seats;
    private String licenceType;
    private Calendar validFrom;
    private Calendar validUntil;
    private Calendar originalValidFrom;
    private Calendar originalValidUntil;
    private String serverGuid;
    private String serverVersion;
    private List<String> zeroIds;
    private String seatPoolType;
    private boolean evaluationLicense;

    public LicenseServerLease buildOffline() {
      return LicenseServerLease.fromBuilder(this);
    }

    public LicenseServerLease build() {
      return LicenseServerLease.newOnlineLease(this);
    }

    private LicenseServerLeaseBuilder setClientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    public LicenseServerLeaseBuilder setLeaseId(Long leaseId) {
      this.leaseId = leaseId;
      return this;
    }

    public LicenseServerLeaseBuilder setClientRandomness(String clientRandomness) {
      this.clientRandomness = clientRandomness;
      return this;
    }

    public LicenseServerLeaseBuilder setServerRandomness(String serverRandomness) {
      this.serverRandomness = serverRandomness;
      return this;
    }

    public LicenseServerLeaseBuilder setSignature(byte[] signature) {
      this.signature = signature;
      return this;
    }

    public LicenseServerLeaseBuilder setClientGuid(String clientGuid) {
      this.clientGuid = clientGuid;
      return this;
    }

    public LicenseServerLeaseBuilder setSeats(Integer seats) {
      this.seats = seats;
      return this;
    }

    public LicenseServerLeaseBuilder setLicenceType(String licenceType) {
      this.licenceType = licenceType;
      return this;
    }

    public LicenseServerLeaseBuilder setValidFrom(Calendar validFrom) {
      this.validFrom = validFrom;
      return this;
    }

    public LicenseServerLeaseBuilder setValidUntil(Calendar validUntil) {
      this.validUntil = validUntil;
      return this;
    }

    public LicenseServerLeaseBuilder setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
      return this;
    }

    public LicenseServerLeaseBuilder setServerVersion(String serverVersion) {
      this.serverVersion = serverVersion;
      return this;
    }

    public LicenseServerLeaseBuilder setZeroIds(List<String> zeroIds) {
      this.zeroIds = zeroIds;
      return this;
    }

    public LicenseServerLeaseBuilder setSeatPoolType(String seatPoolType) {
      this.seatPoolType = seatPoolType;
      return this;
    }

    public LicenseServerLeaseBuilder setEvaluationLicense(boolean evaluationLicense) {
      this.evaluationLicense = evaluationLicense;
      return this;
    }

    public LicenseServerLeaseBuilder setOriginalValidFrom(Calendar originalValidFrom) {
      this.originalValidFrom = originalValidFrom;
      return this;
    }

    public LicenseServerLeaseBuilder setOriginalValidUntil(Calendar originalValidUntil) {
      this.originalValidUntil = originalValidUntil;
      return this;
    }

  }

}
