package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.talnolio.licensing.UserLicense;

/**
 * Reads the fields of a licence: its text is a properties list (name=..., licenseType=...).
 */
final class LicenseInfoParser {

  private final UserLicense license;

  LicenseInfoParser(UserLicense license) {
    this.license = license;
  }

  Map<String, String> parse() throws IOException {
    Properties props = new Properties();
    props.load(new ByteArrayInputStream(license.getLicense()));
    Map<String, String> map = new HashMap<String, String>();
    for (String key : props.stringPropertyNames())
      map.put(key, props.getProperty(key));
    return map;
  }
}
