/*
 * Holds a server version as a prefix, integer parts and a postfix, parsed from dash-separated
 * strings such as "tomcat-8.5.31" or from dotted strings with a trailing name. compareTo orders
 * versions first by prefix text, then part by part with missing trailing parts treated as zero,
 * then by postfix text. The versionEquals, versionBefore and versionAfter helpers build a
 * temporary version with this prefix and postfix, so only the numbers differ. An unknown instance
 * has the prefix UNKNOWN and no numbers.
 */
package org.zeroturnaround.jrebel.stats.id.container;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ServerVersion implements Comparable<ServerVersion> {

  /* Prefix stores the 'product name' for the purposes of version comparison. */
  private final String prefix;

  /* *Numeric* version parts, e.g. "{major}.{minor}.{release}.{patch}". */
  private final int[] version;

  /* Version postfix. */
  private final String postfix;

  /**
   * Set only by the no-arg constructor and by parsing "unknown" or an empty string; it has no
   * effect on compareTo or toString.
   */
  private final boolean unknown;

  public ServerVersion(final String prefix, final int[] version, final String postfix) {
    this.prefix  = prefix == null ? "" : prefix;
    // The array is cloned so later changes to the caller's array cannot alter this version;
    // getVersion clones again on the way out.
    this.version = version == null ? new int[0] : version.clone();
    this.postfix = postfix == null ? "" : postfix;
    this.unknown = false;
  }

  /**
   * Accepts runs of digits and dots such as "8.5.31", used to tell the numeric part apart from a
   * name.
   */
  private final static Pattern PATTERN_VERSION_NUMBER = Pattern.compile("[[0-9]+\\.]+");

  public ServerVersion() {
    this.prefix  = "UNKNOWN";
    this.version = new int[0];
    this.postfix = "";
    this.unknown = true;
  }

  public ServerVersion(String serializedVersion) {
    if ("unknown".equalsIgnoreCase(serializedVersion) || "".equals(serializedVersion)) {
      this.prefix  = "UNKNOWN";
      this.version = new int[0];
      this.postfix = "";
      this.unknown = true;
    } else {
      // String.split drops trailing empty pieces, so a string made only of dashes gives zero parts
      // and "tomcat-" gives one; e.g. "tomcat-8.5.31" gives prefix tomcat and version {8,5,31}.
      final String[] splitted = serializedVersion.split("\\-");
      switch (splitted.length) {
        case 0 : this.prefix = "";
          this.version = new int[0];
          this.postfix = "";
          break;
        case 1 :
          if (PATTERN_VERSION_NUMBER.matcher(splitted[0].trim()).matches()) {
            this.prefix = "";
            this.version = parseVersionNumber(splitted[0].trim());
            this.postfix = "";
          } else {
            this.prefix = splitted[0].trim();
            this.version = new int[0];
            this.postfix = "";
          }
          break;
        // A numeric first part means version-postfix, a numeric second part means prefix-version,
        // and otherwise both are kept as text with no numbers; e.g. "1.0-beta" gives {1,0} with
        // postfix beta.
        case 2 :
          if (PATTERN_VERSION_NUMBER.matcher(splitted[0].trim()).matches()) {
            this.prefix = "";
            this.version = parseVersionNumber(splitted[0].trim());
            this.postfix = splitted[1].trim();
          } else if (PATTERN_VERSION_NUMBER.matcher(splitted[1].trim()).matches()) {
            this.prefix = splitted[0].trim();
            this.version = parseVersionNumber(splitted[1].trim());
            this.postfix = "";
          } else {
            this.prefix = splitted[0].trim();
            this.version = new int[0];
            this.postfix = splitted[1].trim();
          }
          break;
        // Three parts are taken by position without the pattern check, so a non-numeric middle
        // part makes parseVersionNumber throw.
        case 3 :
          this.prefix = splitted[0].trim();
          this.version = parseVersionNumber(splitted[1].trim());
          this.postfix = splitted[2].trim();
          break;
        // A fourth dash anywhere, even inside the postfix as in "a-1.0-b-c", is rejected.
        default : throw new IllegalArgumentException("Must have only three parts - <prefix>-<n.u.m.b.e.r>-<postfix> [" + serializedVersion + ']');
      }
      this.unknown = false;
    }
  }

  private static int[] parseVersionNumber(String versionNumber) {
    if (versionNumber == null || versionNumber.trim().length() == 0) {
      return new int[0];
    }
    // Each dot-separated piece must parse as an int; "1..2" yields an empty piece and fails with a
    // RuntimeException naming the whole string.
    final String[] splitted = versionNumber.split("\\.");
    final int[] result = new int[splitted.length];
    int index = 0;
    for (String part : splitted) {
      try {
        result[index++] = Integer.parseInt(part.trim());
      } catch (NumberFormatException ex) {
        throw new RuntimeException("Can't decode version number [" + versionNumber + ']');
      }
    }
    return result;
  }

  public static ServerVersion extractVersionWithDottedPostfix(String stringVersion) {
    if (stringVersion == null) {
      throw new IllegalArgumentException("server version may not be null");
    }
    // Leading numeric pieces become the version and the first non-numeric piece alone becomes the
    // postfix, with later pieces dropped; e.g. "2.1.Final.x" gives {2,1} and postfix Final, and an
    // all-numeric string gets an empty postfix.
    final String[] splitted = stringVersion.split("\\.");
    final List<Integer> numericPart = new ArrayList<Integer>();
    String postfix = null;
    for (String part : splitted) {
      try {
        numericPart.add(Integer.parseInt(part.trim()));
      } catch (NumberFormatException ex) {
        postfix = part;
        break;
      }
    }
    final int[] version = new int[numericPart.size()];
    int index = 0;
    for (Integer number : numericPart) {
      version[index++] = number.intValue();
    }
    return new ServerVersion(null, version, postfix);
  }

  public boolean isUnknown() {
    return unknown;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getPostfix() {
    return postfix;
  }

  public int[] getVersion() {
    return version.clone();
  }

  @Override
  public String toString() {
    // Non-empty pieces are joined with dashes, e.g. an empty prefix with {1,0} and postfix beta
    // gives "1.0-beta".
    StringBuilder result = new StringBuilder(32);
    if (prefix != null && prefix.trim().length() > 0) {
      result.append(prefix);
    }
    if (version.length > 0) {
      if (result.length() > 0) {
        result.append('-');
      }
      result.append(versionAsString());
    }
    if (postfix != null && postfix.trim().length() > 0) {
      result.append('-').append(postfix);
    }
    return result.toString();
  }

  public String versionAsString() {
    if (version == null || version.length == 0) {
      return "";
    }
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for (int i : version) {
      if (!first) {
        result.append('.');
      } else {
        first = false;
      }
      result.append(i);
    }
    return result.toString();
  }

  @Override
  public int compareTo(ServerVersion that) {
    // Different prefixes are ordered by plain string comparison before any number is looked at.
    if (this.prefix.equals(that.prefix)) {
      final int   [] thatVersion = that.version;
      final int   [] thisVersion = this.version;

      int result = 0;
      final int maxNum = Math.max(thisVersion.length, thatVersion.length);
      for (int i = 0; i < maxNum; ++i) {
        // Missing parts count as 0, so {1,2} ties with {1,2,0} and the postfixes then decide.
        int thisPart = i < thisVersion.length ? thisVersion[i] : 0;
        int thatPart = i < thatVersion.length ? thatVersion[i] : 0;
        if (thisPart > thatPart) {
          result = 1;
          break;
        } else if (thisPart < thatPart) {
          result = -1;
          break;
        }
      }
      if (result != 0) {
        return result;
      }
      // Lexicographic postfix order puts an empty postfix before any non-empty one such as beta.
      return postfix.compareTo(that.postfix);
    }
    return this.prefix.compareTo(that.prefix);
  }

  public boolean versionEquals(int... version) {
    if (version == null) {
      return false;
    }
    // Copying this prefix and postfix leaves only the numbers to decide, e.g. 8.5.31
    // versionEquals(8,5,31,0) is true.
    return this.compareTo(new ServerVersion(prefix, version, postfix)) == 0;
  }

  public boolean isVersionAtLeast(int... version) {
    // Null gives false, since both helpers return false for it.
    return versionEquals(version) || versionAfter(version);
  }

  public boolean versionBefore(int... version) {
    if (version == null) {
      return false;
    }
    return this.compareTo(new ServerVersion(prefix, version, postfix)) < 0;
  }

  public boolean versionAfter(int... version) {
    if (version == null) {
      return false;
    }
    return this.compareTo(new ServerVersion(prefix, version, postfix)) > 0;
  }
}
