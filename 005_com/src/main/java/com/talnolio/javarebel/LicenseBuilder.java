package com.talnolio.javarebel;

import java.io.File;
import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

/**
 * A licence read from a licence file, filled in field by field.
 */
final class LicenseBuilder extends License {

  private String edition;
  private String addons;
  private String version;
  private String licenseId;
  private String issuer;
  private LicenseInfo licenseInfo;

  LicenseBuilder(String uid) {
    super(SDKLicenseInfo.LICENSE_SOURCE_FILE);
    this.uid = uid;
  }

  void setName(String name) { this.name = name; }
  void setOrganization(String organization) { this.organization = organization; }
  void setEmail(String email) { this.email = email; }
  void setComment(String comment) { this.comment = comment; }
  void setOrderId(String orderId) { this.orderId = orderId; }
  void setEdition(String edition) { this.edition = edition; }
  void setLimit(int limit) { this.limit = limit; }
  void setLicenseType(LicenceType licenseType) { this.licenseType = licenseType; }
  void setAddons(String addons) { this.addons = addons; }
  void setVersion(String version) { this.version = version; }
  void setLicenseId(String licenseId) { this.licenseId = licenseId; }
  void setIssuer(String issuer) { this.issuer = issuer; }
  void setLicenseInfo(LicenseInfo licenseInfo) { this.licenseInfo = licenseInfo; }
  void setValidFrom(Calendar validFrom) { this.validFrom = validFrom; }
  void setValidUntil(Calendar validUntil) { this.validUntil = validUntil; }
  void setLicenseFile(File licenseFile) { this.licenseFile = licenseFile; }
}
