package org.zeroturnaround.jrebel.client.config;

/**
 * A system property to pass to the agent: key and value.
 */
public class Property {

  private final String key;
  private final String value;

  public Property(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }
}
