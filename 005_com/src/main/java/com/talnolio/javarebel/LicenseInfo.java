package com.talnolio.javarebel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenceType;

/**
 * The fields of a licence file. Dates are written yyyy-MM-dd; {@code validDays} -1 means the
 * licence names its own {@code validFrom} and {@code validUntil}.
 */
final class LicenseInfo {

  private Map<String, String> fields;

  static LicenseInfo fromMap(Map<String, String> map) {
    LicenseInfo info = new LicenseInfo();
    info.fields = map;
    return info;
  }

  private String get(String key) {
    return fields.get(key);
  }

  String getUid() { return get("uid"); }
  String getName() { return get("name"); }
  String getOrganization() { return get("organization"); }
  String getEmail() { return get("email"); }
  String getComment() { return get("comment"); }
  String getOrderId() { return get("orderId"); }
  String getEdition() { return get("edition"); }
  String getAddons() { return get("addons"); }
  String getVersion() { return get("version"); }
  String getLicenseId() { return get("licenseId"); }
  String getIssuer() { return get("issuer"); }
  String getProduct() { return get("product"); }

  int getLimit() {
    String limit = get("limit");
    return limit == null ? 0 : Integer.parseInt(limit.trim());
  }

  int getValidDays() {
    String days = get("validDays");
    return days == null ? -1 : Integer.parseInt(days.trim());
  }

  /** @return the type named, or UNLICENSED for none or an unknown one */
  LicenceType getLicenseType() {
    String type = get("licenseType");
    try {
      return type == null ? LicenceType.UNLICENSED : LicenceType.valueOf(type.trim().toUpperCase());
    }
    catch (IllegalArgumentException e) {
      return LicenceType.UNLICENSED;
    }
  }

  Date getValidFrom() { return date("validFrom"); }
  Date getValidUntil() { return date("validUntil"); }

  private Date date(String key) {
    String value = get(key);
    try {
      return value == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(value.trim());
    }
    catch (ParseException e) {
      throw new IllegalArgumentException("Bad " + key + ": " + value, e);
    }
  }

  public String toString() {
    return String.valueOf(fields);
  }
}
