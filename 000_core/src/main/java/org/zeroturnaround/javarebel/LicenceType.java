package org.zeroturnaround.javarebel;

/**
 * Kind of a licence, as a licence file, a licence server lease or a subscription names it. The
 * order follows the codes of Licensing.SDKLicenseInfo.LICENSE_TYPE_* (0x80 + ordinal).
 */
public enum LicenceType {
  UNLICENSED, EVALUATION, PERSONAL, BASE, ENTERPRISE, FLOATING, DEDICATED, FULL, MANAGED;

  public String getName() {
    return name();
  }
}
