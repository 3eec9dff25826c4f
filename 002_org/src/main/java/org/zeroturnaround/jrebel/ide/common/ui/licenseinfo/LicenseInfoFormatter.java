package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import java.util.Locale;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

/**
 * The licence type and source codes of {@link SDKLicenseInfo} as the license info panel shows them.
 */
public class LicenseInfoFormatter {

  /** The type's {@link LicenceType} name, capitalized, e.g. "Dedicated". */
  public static String translateLicenseType(int licenseType) {
    int i = licenseType - SDKLicenseInfo.LICENSE_TYPE_UNLICENSED;
    if (i < 0 || i >= LicenceType.values().length)
      return "Unknown (" + licenseType + ")";
    String name = LicenceType.values()[i].name();
    return name.charAt(0) + name.substring(1).toLowerCase(Locale.ENGLISH);
  }

  public static String translateLicenseSource(int licenseSource) {
    return licenseSource >= 0 && licenseSource < SDKLicenseInfo.LICENSES.size()
        ? SDKLicenseInfo.LICENSES.get(licenseSource) : "Unknown (" + licenseSource + ")";
  }
}
