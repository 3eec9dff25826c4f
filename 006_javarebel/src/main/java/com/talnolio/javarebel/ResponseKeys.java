package com.talnolio.javarebel;

/**
 * Field names read from License Server responses. The string values, not the constant names, are
 * what travel on the wire; several differ from their constant name, such as messageKey mapping to
 * "msg".
 */
public interface ResponseKeys {
  public static final String statusCodeKey = "statusCode";
  public static final String messageKey = "msg";
  public static final String statusMessageKey = "statusMessage";
  public static final String idKey = "id";
  public static final String signatureKey = "signature";
  public static final String serverRandomnessKey = "serverRandomness";
  public static final String validFromKey = "validFrom";
  public static final String validUntilKey = "validUntil";
  public static final String licenseValidFromKey = "licenseValidFrom";
  public static final String licenseValidUntilKey = "licenseValidUntil";
  public static final String companyKey = "company";
  public static final String serverVersionKey = "serverVersion";
  public static final String serverProtocolVersionKey = "serverProtocolVersion";
  public static final String offlineKey = "offline";
  public static final String orderIdKey = "orderId";
  public static final String licenseTypeKey = "licenseType";
  public static final String groupTypeKey = "groupType";
  public static final String serverGuidKey = "serverGuid";
  public static final String zeroIdsKey = "zeroIds";
  public static final String seatPoolTypeKey = "seatPoolType";
  public static final String evaluationLicenseKey = "evaluationLicense";
}
