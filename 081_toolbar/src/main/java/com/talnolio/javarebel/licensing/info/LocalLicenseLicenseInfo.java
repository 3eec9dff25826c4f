package com.talnolio.javarebel.licensing.info;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

/**
 * A licence read from a licence file.
 */
public class LocalLicenseLicenseInfo extends AbstractLicenseInfo {

  public LocalLicenseLicenseInfo(SDKLicenseInfo info) {
    super(info);
  }

  public String getName() {
    return info.getLicenseeName();
  }
}
