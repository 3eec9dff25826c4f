package org.zeroturnaround.javarebel;

/**
 * Where the current licence came from, as {@link Licensing.SDKLicenseInfo#getLicenseSource()}
 * tells it.
 */
public interface LicenseSource {
  int NONE = Licensing.SDKLicenseInfo.LICENSE_SOURCE_NONE;
  int MYJREBEL = Licensing.SDKLicenseInfo.LICENSE_SOURCE_MYJREBEL;
  int SERVER = Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER2;
  int FILE = Licensing.SDKLicenseInfo.LICENSE_SOURCE_FILE;
}
