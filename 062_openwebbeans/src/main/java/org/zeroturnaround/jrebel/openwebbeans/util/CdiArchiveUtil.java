package org.zeroturnaround.jrebel.openwebbeans.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

/**
 * Maps a bean archive to the folder that its rebel.xml names, so OpenWebBeans reads the bean
 * classes from where they are compiled (CdiArchiveCBP).
 */
public class CdiArchiveUtil {

  /**
   * @return the first rebel.xml class path folder of the archive, or null where it has none.
   */
  public static URL getMappedURL(URL archiveUrl) {
    if (archiveUrl == null) {
      return null;
    }
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(archiveUrl);
    if (sources == null || sources.length == 0) {
      return null;
    }
    try {
      return sources[0].getDir().toURI().toURL();
    }
    catch (MalformedURLException e) {
      return null;
    }
  }
}
