package org.zeroturnaround.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version number such as <code>5.1.2</code> or <code>2025.1.0-SNAPSHOT</code>: major, minor and
 * micro numbers and an optional qualifier. Missing numbers count as 0, so "2.0" equals "2.0.0".
 * Versions are ordered by {@link VersionComparator}: a qualifier that starts with a letter comes
 * before the same numbers without one (1.0-SNAPSHOT and 1.0-M1 before 1.0).
 */
public class Version implements Comparable<Version> {

  private static final Pattern FORMAT = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:[-.](.+))?");

  private final int major;
  private final int minor;
  private final int micro;
  private final String qualifier;

  public Version(int major, int minor, int micro, String qualifier) {
    this.major = major;
    this.minor = minor;
    this.micro = micro;
    this.qualifier = qualifier;
  }

  /**
   * @throws IllegalArgumentException if the text is no version (see {@link #isValidVersionFormat(String)}).
   */
  public Version(String version) {
    Matcher m = version == null ? null : FORMAT.matcher(version.trim());
    if (m == null || !m.matches())
      throw new IllegalArgumentException("Not a version: " + version);
    this.major = Integer.parseInt(m.group(1));
    this.minor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
    this.micro = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
    this.qualifier = m.group(4);
  }

  public static boolean isValidVersionFormat(String version) {
    return version != null && FORMAT.matcher(version.trim()).matches();
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getMicro() {
    return micro;
  }

  public String getQualifier() {
    return qualifier;
  }

  public boolean isSnapshot() {
    return qualifier != null && qualifier.toUpperCase().contains("SNAPSHOT");
  }

  public boolean isBefore(Version other) {
    return compareTo(other) < 0;
  }

  public boolean isAfter(Version other) {
    return compareTo(other) > 0;
  }

  public int compareTo(Version o) {
    return VersionComparator.getInstance().compare(toString(), o.toString());
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Version && compareTo((Version) obj) == 0;
  }

  @Override
  public int hashCode() {
    return ((major * 31 + minor) * 31 + micro) * 31 + (qualifier == null ? 0 : qualifier.hashCode());
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + micro + (qualifier == null ? "" : "-" + qualifier);
  }
}
