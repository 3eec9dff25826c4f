package com.talnolio.javarebel.licensing.info;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

/**
 * A licence leased from a licence server.
 */
public class LicServer2LicenseInfo extends AbstractLicenseInfo {

  public LicServer2LicenseInfo(SDKLicenseInfo info) {
    super(info);
  }

  public String getOrganization() {
    return info.getLicenseeOrganization();
  }
}
