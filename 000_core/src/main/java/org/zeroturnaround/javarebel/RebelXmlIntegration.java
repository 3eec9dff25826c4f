package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

/**
 * Reads the rebel.xml of a class path entry or a web application: the developer's folders that
 * its classes and web resources come from.
 */
public interface RebelXmlIntegration {

  /**
   * @param classPathEntry a jar or a class folder (file: or jar: URL).
   * @return the class path folders of its rebel.xml, or null where it has none.
   */
  RebelSource[] getRebelClassPathSources(URL classPathEntry);

  RebelSource[] getRebelClassPathSources(File classPathEntry);

  /**
   * @param war a web application: a folder or war file (the rebel.xml in its WEB-INF/classes), or
   *          a class path entry.
   * @return the web folders of its rebel.xml, or null where it has none.
   */
  RebelSource[] getRebelWebSources(URL war);

  RebelSource[] getRebelWebSources(File war);
}
