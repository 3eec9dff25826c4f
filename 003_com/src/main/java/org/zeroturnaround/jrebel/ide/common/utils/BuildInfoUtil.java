/*
 * Reads a bundled classpath resource as UTF-8 text and returns its first four characters as the
 * build year. It returns null when the resource is missing, empty or fails to read.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

public class BuildInfoUtil {

  private static final String BUILD_INFO_RESOURCE = "org/zeroturnaround/jrebel/ide/common/build.time";

  private BuildInfoUtil() {}

  public static String getBuildYear() {
    URL resource = BuildInfoUtil.class.getClassLoader().getResource(BUILD_INFO_RESOURCE);
    if (resource == null) {
      return null;
    }

    String buildYear = null;
    try {
      InputStream in = resource.openStream();;
      String buildInfoContents = IOUtils.toString(in, "UTF-8");
      IOUtils.closeQuietly(in);

      if (buildInfoContents != null && !"".equals(buildInfoContents)) {
        // Only the leading four characters count; any text after them in the resource is ignored.
        buildYear = buildInfoContents.substring(0, 4);
      }
    }
    catch (IOException e) {}

    return buildYear;
  }
}
