package com.talnolio.javarebel.licensing.info;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

/**
 * A licence as its source gave it; the subclasses tell the holder in the terms of that source.
 */
public abstract class AbstractLicenseInfo {

  protected final SDKLicenseInfo info;

  protected AbstractLicenseInfo(SDKLicenseInfo info) {
    this.info = info;
  }

  public String getUid() {
    return info.getUid();
  }

  /** Types are coded as 0x80 + the ordinal of {@link LicenceType}; an unknown code is UNLICENSED. */
  public LicenceType getType() {
    int index = info.getLicenseType() - SDKLicenseInfo.LICENSE_TYPE_UNLICENSED;
    LicenceType[] types = LicenceType.values();
    return index >= 0 && index < types.length ? types[index] : LicenceType.UNLICENSED;
  }
}
