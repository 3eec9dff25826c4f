package org.zeroturnaround.javarebel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts the version that another detector finds to its first two numbers ("5.3.2.RELEASE" gives
 * "5.3"); a version that doesn't start with a number stays as it is.
 */
public class MajorMinorOnlyFrameworkVersion implements FrameworkVersionDetector {

  private static final Pattern MAJOR_MINOR = Pattern.compile("^\\d+(\\.\\d+)?");

  private final FrameworkVersionDetector detector;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersionDetector detector) {
    this.detector = detector;
  }

  public String detectVersion() {
    String version = detector.detectVersion();
    if (version == null)
      return null;
    Matcher m = MAJOR_MINOR.matcher(version.trim());
    return m.find() ? m.group() : version;
  }
}
