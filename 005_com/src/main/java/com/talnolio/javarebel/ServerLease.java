package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A seat leased from the licence server, for a time: online (renewed while the agent runs) or
 * offline (stored in the preferences, used without the server until it ends). The server signs
 * each lease; a lease counts only while its signature holds and its time covers the present.
 */
public final class ServerLease {

  private Long leaseId;
  private String clientRandomness;
  private String serverRandomness;
  private byte[] signature;
  private String company;
  private int licenseType;
  private String orderId;
  private Calendar validFrom;
  private Calendar validUntil;
  private String serverGuid;
  private String serverVersion;
  private List<String> zeroIds = Collections.emptyList();
  private String seatPoolType;
  private boolean evaluation;
  private Calendar licenseValidFrom;
  private Calendar licenseValidUntil;
  private boolean offline;

  private ServerLease() {
  }

  /** The offline lease stored by an earlier {@link #store()}, or null. */
  static ServerLease loadOffline() {
    ServerLease lease = LicensePreferences.loadLease();
    if (lease != null)
      lease.offline = true;
    return lease;
  }

  /** Keeps this lease in the preferences, as the offline lease. */
  void store() {
    offline = true;
    LicensePreferences.saveLease(this);
  }

  /** What the server signs: both randomnesses, the lease id and its time. */
  String getSignedPayload() {
    return clientRandomness + ";" + serverRandomness + ";" + leaseId + ";"
        + (validFrom == null ? null : validFrom.getTimeInMillis()) + ";" + (validUntil == null ? null : validUntil.getTimeInMillis());
  }

  boolean isSignatureValid() {
    return signature != null && signature.length > 0 && SignatureVerifier.verifyString(getSignedPayload(), signature);
  }

  /** @return true when the signature holds and the lease's time covers the present */
  boolean isValid() {
    Calendar now = Calendar.getInstance();
    return validFrom != null && validUntil != null && !now.before(validFrom) && now.before(validUntil) && isSignatureValid();
  }

  boolean isOffline() { return offline; }
  Long getId() { return leaseId; }
  Long getLeaseId() { return leaseId; }
  /** The proof of the seat, stored as the authentication token. */
  byte[] getAuthToken() { return signature; }
  byte[] getSignature() { return signature; }
  String getClientRandomness() { return clientRandomness; }
  String getServerRandomness() { return serverRandomness; }
  String getCompany() { return company; }
  int getLicenseType() { return licenseType; }
  String getOrderId() { return orderId; }
  Calendar getValidFrom() { return validFrom; }
  Calendar getValidUntil() { return validUntil; }
  String getServerGuid() { return serverGuid; }
  String getServerVersion() { return serverVersion; }
  List<String> getZeroIds() { return zeroIds; }
  String getSeatPoolType() { return seatPoolType; }
  boolean isEvaluation() { return evaluation; }
  Calendar getLicenseValidFrom() { return licenseValidFrom; }
  Calendar getLicenseValidUntil() { return licenseValidUntil; }

  public String toString() {
    return "ServerLease[id=" + leaseId + ", offline=" + offline + ", validFrom=" + DateConverter.format(validFrom)
        + ", validUntil=" + DateConverter.format(validUntil) + ", company=" + company + "]";
  }

  static final class Builder {
    private final ServerLease lease = new ServerLease();

    Builder leaseId(Long v) { lease.leaseId = v; return this; }
    Builder clientRandomness(String v) { lease.clientRandomness = v; return this; }
    Builder serverRandomness(String v) { lease.serverRandomness = v; return this; }
    Builder signature(byte[] v) { lease.signature = v; return this; }
    Builder company(String v) { lease.company = v; return this; }
    Builder licenseType(int v) { lease.licenseType = v; return this; }
    Builder orderId(String v) { lease.orderId = v; return this; }
    Builder validFrom(Calendar v) { lease.validFrom = v; return this; }
    Builder validUntil(Calendar v) { lease.validUntil = v; return this; }
    Builder serverGuid(String v) { lease.serverGuid = v; return this; }
    Builder serverVersion(String v) { lease.serverVersion = v; return this; }
    Builder zeroIds(List<String> v) { lease.zeroIds = v; return this; }
    Builder seatPoolType(String v) { lease.seatPoolType = v; return this; }
    Builder evaluation(boolean v) { lease.evaluation = v; return this; }
    Builder licenseValidFrom(Calendar v) { lease.licenseValidFrom = v; return this; }
    Builder licenseValidUntil(Calendar v) { lease.licenseValidUntil = v; return this; }
    Builder offline(boolean v) { lease.offline = v; return this; }

    ServerLease build() {
      return lease;
    }
  }
}
