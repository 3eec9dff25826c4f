/*
 * Tracks configuration files in one static file monitor shared by every caller in the class
 * loader. Instrumented configuration providers pass paths, URLs, URL enumerations or
 * servlet-context-relative names into the registerConfiguration overloads, which all narrow down
 * to adding a File to the monitor. The instrumented reloader then calls needsReload, which answers
 * from the monitor's dirty flag.
 */
package org.zeroturnaround.jrebel.prettyfaces;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Monitors PrettyFaces configuration files and reports when they change.
 */
@SuppressWarnings("unused") // used in instrumented code
public class PrettyReloadHelper {

  /** Output logger using JRebel API. */
  private static final Logger log = LoggerFactory.getLogger("Prettyfaces");

  /** Actual file monitor. */
  private static FileMonitorAdapter fileMonitor = new FileMonitorAdapter();

  public static void registerConfiguration(String configPath) {
    if (configPath == null) {
      return;
    }

    fileMonitor.addFile(new File(configPath));
    log.info("Monitoring resource '{}'", configPath);
  }

  public static void registerConfiguration(URL configUrl) {
    if (configUrl == null) {
      return;
    }

    // URLs that ResourceUtils cannot map to a File yield null here and are skipped with only a
    // debug message.
    File configFile = ResourceUtils.getFile(configUrl);
    if (configFile == null) {
      log.debug("URL '{}' is not a file, skip monitoring", configUrl);
      return;
    }

    fileMonitor.addFile(configFile);
    log.info("Monitoring resource '{}'", configFile);
  }

  public static void registerConfiguration(Enumeration<URL> configFiles) {
    while (configFiles.hasMoreElements()) {
      registerConfiguration(configFiles.nextElement());
    }
  }

  /**
   * Each name is resolved to a real path through the servlet context and handed to the String
   * overload, which drops names that resolve to null.
   */
  public static void registerConfiguration(RebelServletContext servletContext, List<String> configFiles) {
    for (String configFile : configFiles) {
      registerConfiguration(servletContext.getRealPath(configFile));
    }
  }

  public static boolean needsReload() {
    if (fileMonitor.isDirty()) {
      log.info("Reloading configuration");
      return true;
    }

    return false;
  }
}
