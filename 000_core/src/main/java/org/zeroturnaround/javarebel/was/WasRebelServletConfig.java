package org.zeroturnaround.javarebel.was;

/**
 * Added to WebSphere's servlet config so a reloader can move a servlet to a new URL pattern.
 */
public interface WasRebelServletConfig {

  /**
   * Makes the pattern the servlet's only mapping, telling the web app about the change.
   */
  void rebelSetMapping(String pattern);

  /**
   * The servlet's init parameters, as the servlet config holds them (changes are seen by the
   * servlet when it is initialized again).
   */
  java.util.Map getInitParams();
}
