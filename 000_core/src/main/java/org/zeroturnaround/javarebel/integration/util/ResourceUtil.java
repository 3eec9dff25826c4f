package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.agent.ClassLoaderResourceSource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Turns URLs, paths and files into each other and into {@link Resource}s.
 */
public class ResourceUtil {

  /** @return the resource at the URL, or null for a null URL. */
  public static Resource asResource(URL url) {
    return url == null ? null : new ClassLoaderResourceSource.UrlResource(url);
  }

  /** @return the file a file: URL names, or null where the URL names no file. */
  public static File getFileFromURL(URL url) {
    return url != null && ResourceUtils.isFileURL(url) ? ResourceUtils.getFile(url) : null;
  }

  /**
   * @return the file that the path or file: URL names.
   * @throws MalformedURLException where the text starts as a file: URL but is none.
   */
  public static File getFileFromPathOrURL(String pathOrUrl) throws MalformedURLException {
    if (pathOrUrl == null)
      return null;
    if (pathOrUrl.startsWith("file:"))
      return getFileFromURL(new URL(pathOrUrl));
    return new File(pathOrUrl);
  }

  public static URL makeURL(File file) {
    try {
      return file.toURI().toURL();
    }
    catch (MalformedURLException e) {
      throw new IllegalArgumentException(String.valueOf(file), e);
    }
  }
}
