package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

/**
 * The licence type and source codes of {@link SDKLicenseInfo} as the license info panel shows them.
 */
public class LicenseInfoFormatter {

  private static final String[] TYPES = {
      "Unlicensed", "Evaluation", "Personal", "Base", "Enterprise", "Floating", "Dedicated", "Full", "Managed" };

  public static String translateLicenseType(int licenseType) {
    int i = licenseType - SDKLicenseInfo.LICENSE_TYPE_UNLICENSED;
    return i >= 0 && i < TYPES.length ? TYPES[i] : "Unknown (" + licenseType + ")";
  }

  public static String translateLicenseSource(int licenseSource) {
    return licenseSource >= 0 && licenseSource < SDKLicenseInfo.LICENSES.size()
        ? SDKLicenseInfo.LICENSES.get(licenseSource) : "Unknown (" + licenseSource + ")";
  }
}
