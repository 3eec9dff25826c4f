package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;

/**
 * A licence from the licence server. It is usable only with a lease whose signature the server
 * gave ({@link LicenseFactory#fromLease}); an activation answer alone tells of the licence, but
 * leases no seat.
 */
final class ServerLicense extends License {

  private ServerLease lease;
  private String company;

  ServerLicense() {
    super(SDKLicenseInfo.LICENSE_SOURCE_LSERVER2);
  }

  ServerLicense(ServerLease lease) {
    this();
    this.lease = lease;
    this.organization = this.company = lease.getCompany();
    this.orderId = lease.getOrderId();
    this.validFrom = lease.getValidFrom();
    this.validUntil = lease.getValidUntil();
    this.offline = lease.isOffline();
    this.lsTokenType = lease.getLicenseType();
    this.licenseType = lease.getLicenseType() == 1 ? LicenceType.MANAGED : LicenceType.FLOATING;
  }

  void setLicenseType(LicenceType licenseType) {
    this.licenseType = licenseType;
  }

  void setCompany(String company) {
    this.organization = this.company = company;
  }

  void setLicenseTypeCode(int code) {
    this.lsTokenType = code;
  }

  @Override
  public boolean isValid() {
    return lease != null && lease.isValid() && super.isValid();
  }

  @Override
  public String getErrorMessage() {
    if (getError() == null && lease != null && !lease.isValid())
      return "License Server lease not valid";
    return super.getErrorMessage();
  }

  @Override
  protected SDKLicenseInfoImpl.Builder fill(SDKLicenseInfoImpl.Builder builder) {
    if (lease == null)
      return builder;
    return builder.licenseServerVersion(lease.getServerVersion()).licenseServerGuid(lease.getServerGuid())
        .zeroIds(lease.getZeroIds()).licenseServerSeatPoolType(lease.getSeatPoolType())
        .licenseServerIsEvaluationLicense(lease.isEvaluation()).licenseServerLicenseValidFrom(lease.getLicenseValidFrom())
        .licenseServerLicenseValidUntil(lease.getLicenseValidUntil());
  }
}
