package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Reads file: and jar: URLs.
 */
public class ResourceUtils {

  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol());
  }

  /** @return whether the URL points into a jar (jar:, zip: and the like). */
  public static boolean isJarURL(URL url) {
    String protocol = url.getProtocol();
    return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol) || "vfszip".equals(protocol);
  }

  /** @return the URL of the jar file that a jar: URL points into. */
  public static URL extractJarFileURL(URL jarUrl) {
    String spec = jarUrl.getFile();
    int sep = spec.indexOf("!/");
    if (sep >= 0)
      spec = spec.substring(0, sep);
    try {
      return spec.indexOf(':') > 0 ? new URL(spec) : new URL("file:" + spec);
    }
    catch (MalformedURLException e) {
      throw new IllegalArgumentException(jarUrl.toString(), e);
    }
  }

  /** @return the file that a file: URL names; escapes and spaces in the URL are both read. */
  public static File getFile(URL url) {
    try {
      return new File(new URI(url.toString().replace(" ", "%20")).getSchemeSpecificPart());
    }
    catch (Exception e) {
      return new File(url.getFile());
    }
  }
}
