/*
 * Creates one ToolbarRuntime and registers a ToolbarRequestListener for it with the request
 * integration factory, but only when the servlet API is visible from the plugin's own class
 * loader. preinit performs that check and then calls initialize, which is static and synchronized
 * so the runtime is built at most once per class loader.
 */
package org.zeroturnaround.jrebel.toolbar;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ToolbarPlugin implements Plugin {

  public static final String PRODUCT_PREFIX = "XRebel";

  private static final Logger logger        = LoggerFactory.getLogger(PRODUCT_PREFIX);

  private static ToolbarRuntime instance;

  public void preinit() {
    try {
      // A ClassNotFoundException here means the servlet API is absent; the empty catch below then
      // leaves the plugin uninitialized.
      ClassLoader httpClassLoader = Class.forName("javax.servlet.http.HttpServletRequest").getClassLoader();

      // check that servlet-api is loaded by same classloader as ToolbarPlugin
      if (httpClassLoader != ToolbarPlugin.class.getClassLoader()) {
        // With another loader the servlet types seen here differ from the container's, so nothing
        // is set up.
        return;
      }

      initialize();

    } catch (ClassNotFoundException e) {}
  }

  public static synchronized void initialize() {
    // Later calls only log a warning, so no second listener is registered.
    if (instance == null) {
      instance = new ToolbarRuntime();

      RequestIntegrationFactory.getInstance().addRequestListener(new ToolbarRequestListener(instance));
      logger.info("Initialized XRebel in classloader: {}", MiscUtil.identityToString(ToolbarRuntime.class.getClassLoader()));
    } else {
      logger.warn("XRebel already initialized");
    }
  }

  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    // The plugin is only considered when the class resource source can supply the servlet request
    // class.
    return classResourceSource.getClassResource("javax.servlet.http.HttpServletRequest") != null;
  }

  public String getId() {
    return "toolbar_plugin";
  }

  /**
   * The descriptive getters return null; only getId supplies a value.
   */
  public String getName() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return null;
  }

  public String getTestedVersions() {
    return null;
  }

}
