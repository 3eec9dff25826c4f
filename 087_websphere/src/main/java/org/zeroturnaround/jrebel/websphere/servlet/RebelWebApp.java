package org.zeroturnaround.jrebel.websphere.servlet;

/**
 * Added by WebAppCBP to the server's web app so its servlets, filters and web services can be
 * rescanned and merged on reload.
 */
public interface RebelWebApp {

  /** Monitor key active while a web app rescans its configuration. */
  String RELOAD_KEY = "was-webapp-reload";

  String getApplicationName();

  Object rescanConfiguration() throws Exception;

  void mergeServlets(Object configToMerge) throws Exception;

  void mergeFilters(Object configToMerge) throws Exception;

  void reloadJaxrsConfiguration();

  void reloadJaxWsConfiguration();

  void updateMapping(String oldMapping, String newMapping, Object wrapper);
}
