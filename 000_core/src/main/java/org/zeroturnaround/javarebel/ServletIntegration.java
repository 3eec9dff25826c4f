package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * What the agent knows of a web application through its servlet context.
 */
public interface ServletIntegration {

  /**
   * @return the file system path of the path in the web application as the container itself gives
   *         it (not the developer's folder that rebel.xml may map it to), or null.
   */
  String getTransparentRealPath(RebelServletContext context, String path);

  /** @return the web folders of the application's rebel.xml, or null where it has none. */
  RebelSource[] getRebelSources(RebelServletContext context);

  /** @return the folders of {@link #getRebelSources}, as URLs; null where there are none. */
  URL[] getRebelURLs(RebelServletContext context);
}
