package org.zeroturnaround.javarebel;

/**
 * Gives the current licence info to those that report on it.
 */
public interface SDKLicenceInfoProvider {

  Licensing.SDKLicenseInfo getLicenceInfo();
}
