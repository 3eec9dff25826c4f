package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

/**
 * Licences from a licence server lease and from an online account subscription.
 */
final class LicenseFactory {

  static License fromLease(ServerLease lease) {
    return new ServerLicense(lease);
  }

  static License fromSubscription(SubscriptionToken token) {
    License license = new License(SDKLicenseInfo.LICENSE_SOURCE_MYJREBEL);
    license.name = token.getCustomerName();
    license.comment = token.getProductDescription();
    license.licenseType = token.getLicenceType();
    license.validUntil = token.getExpirationDate();
    if (!token.isValidAndNotExpired())
      license.setError(new LicenseException("FAILED TO INITIALIZE MYJREBEL LICENSING!"));
    return license;
  }
}
