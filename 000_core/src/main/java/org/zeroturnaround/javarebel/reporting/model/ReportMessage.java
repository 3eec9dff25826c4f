package org.zeroturnaround.javarebel.reporting.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;

/**
 * One report: its type (the event), the licence it is sent under, a timestamp (null for the time
 * of sending) and its properties in the order added. Track-only properties go to the analytics
 * service's event alone, not to the user's profile.
 */
public class ReportMessage {

  private final MessageType type;
  private final Licensing.SDKLicenseInfo licenseInfo;
  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
  private final Set<String> trackOnly = new HashSet<String>();
  private String timestamp;

  public ReportMessage(MessageType type, Licensing.SDKLicenseInfo licenseInfo) {
    this.type = type;
    this.licenseInfo = licenseInfo;
  }

  public MessageType getType() {
    return type;
  }

  public Licensing.SDKLicenseInfo getLicenseInfo() {
    return licenseInfo;
  }

  public ReportMessage add(String key, Object value) {
    properties.put(key, value);
    return this;
  }

  public void addIfNotNull(String key, Object value) {
    if (value != null)
      add(key, value);
  }

  public void addTrackOnly(String key, Object value) {
    add(key, value);
    trackOnly.add(key);
  }

  public boolean isTrackOnly(String key) {
    return trackOnly.contains(key);
  }

  public Map<String, Object> getProperties() {
    return Collections.unmodifiableMap(properties);
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public String toString() {
    return type + properties.toString();
  }
}
