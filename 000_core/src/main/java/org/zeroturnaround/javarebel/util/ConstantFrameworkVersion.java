package org.zeroturnaround.javarebel.util;

/**
 * A version known already.
 */
public class ConstantFrameworkVersion implements FrameworkVersionDetector {

  private final String version;

  public ConstantFrameworkVersion(String version) {
    this.version = version;
  }

  public String detectVersion() {
    return version;
  }
}
