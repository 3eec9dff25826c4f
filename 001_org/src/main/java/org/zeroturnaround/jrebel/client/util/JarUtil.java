/*
 * Reads single attributes from a JAR's main manifest and formats build timestamps for display.
 * Every attribute getter goes through one helper that opens the file, reads the value and closes
 * the file, turning any failure into null. Callers therefore see null for a missing file, a
 * non-JAR file, a JAR without a manifest or an absent attribute.
 */
package org.zeroturnaround.jrebel.client.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;

public class JarUtil {

  /**
   * Custom manifest attribute name, not one of the standard Attributes.Name constants.
   */
  private static final Attributes.Name JREBEL_IMPLEMENTATION = new Attributes.Name("JRebel-Implementation");

  public static String getJarSpecificationTitle(File file) {
    return getJarManifestEntry(file, Attributes.Name.SPECIFICATION_TITLE);
  }

  public static String getJarImplementationTitle(File file) {
    return getJarManifestEntry(file, Attributes.Name.IMPLEMENTATION_TITLE);
  }

  public static String getJRebelImplementation(File file) {
    return getJarManifestEntry(file, JREBEL_IMPLEMENTATION);
  }

  @NotNull
  public static Version getJarSpecificationVersion(File file) {
    String specVer = getJarSpecificationVersionString(file);
    // A missing, unreadable or blank version becomes 0.0.0, so the result is never null.
    if (specVer == null || "".equals(specVer.trim())) {
      return new Version("0.0.0");
    }
    return new Version(specVer);
  }

  /**
   * @return version as string, reading the JAR manifest attribute Specification-Version,
   *         null if not found
   */
  public static String getJarSpecificationVersionString(File file) {
    return getJarManifestEntry(file, Attributes.Name.SPECIFICATION_VERSION);
  }


  /**
   * @return version as string, reading the JAR manifest attribute Implementation-Version, null if not found
   */
  public static String getJarImplementationVersionString(File file) {
    return getJarManifestEntry(file, Attributes.Name.IMPLEMENTATION_VERSION);
  }

  @NotNull
  public static String jrebelBuildTimestamp2HumanView(@Nullable String dateTime) {
    String result = "";
    if (dateTime != null) {
      // Requires exactly twelve digits, grouped as year, month, day, hour and minute, so
      // yyyyMMddHHmm becomes yyyy-MM-dd HH:mm; any other text is returned unchanged, and null
      // gives an empty string.
      Pattern timestampPattern = Pattern.compile("^(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)$");
      Matcher matcher = timestampPattern.matcher(dateTime);
      if (matcher.find()) {
        return matcher.group(1) + '-' + matcher.group(2) + '-' + matcher.group(3) + ' ' + matcher.group(4) + ':' + matcher.group(5);
      }
      result = dateTime;
    }
    return result;
  }


  private static String getJarManifestEntry(File file, Attributes.Name field) {
    JarFile jar = null;
    try {
      jar = new JarFile(file);
      // getManifest returns null for a JAR without a manifest, and the NullPointerException that
      // follows is caught below like any other failure.
      Attributes manifest = jar.getManifest().getMainAttributes();
      return manifest.getValue(field);
    } catch (Exception e) {
      return null;
    } finally {
      // Closing in finally releases the file on both success and failure; close errors are dropped
      // because the return value is already decided.
      if (jar != null) {
        try {
          jar.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

}
