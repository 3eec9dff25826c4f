/*
 * Registers Javassist bytecode processors for Jersey 2 server classes so that a running Jersey
 * application's resource configuration can be reloaded, and decides per class loader whether the
 * plugin should be active. preinit registers each processor by class name against this plugin's
 * own class loader. checkDependencies activates the plugin only when ResourceConfig is resolvable
 * and shouldBeIgnored says no. shouldBeIgnored finds the loader that would host this plugin next
 * to Jersey's ServerConfig. If a parent loader already has the plugin, it still runs when
 * ServerConfig is found locally, and its packages are then marked local to that loader.
 */
package org.zeroturnaround.jrebel.jersey2;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.MiscIntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.core.jersey2.Jersey2Initializer;
import org.zeroturnaround.jrebel.jersey2.cbp.AnnotationAcceptingListenerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ApplicationHandlerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.GuiceServiceLocatorGeneratorImplCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.MonitoringEventListenerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ResourceConfigCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ResourceConfigWrappingResourceConfigCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.SingleInjectionManagerStoreCBP;

public class Jersey2Plugin implements Plugin {

  /**
   * Used as the logger name and, lowercased, to build the package paths
   * "org/zeroturnaround/jrebel/jersey2" and "org/zeroturnaround/jrebel/jersey2/cbp" passed to
   * addIntoLocalPackages.
   */
  public static final String PRODUCT_PREFIX = "Jersey2";
  /** The MonitorUtil key held while a Jersey container reloads. */
  public static final String JR_JERSEY2_RELOAD_KEY = "JR_JERSEY2_RELOAD";
  public static final String CONSTRUCTOR_KEY = "rebel.jersey_resourceconfig_constructor";
  /**
   * Read once when the class initializes and defaults to true. ResourceConfigCBP uses it to choose
   * between a constructor-replaying refresh and an empty refresh.
   */
  public static final boolean CONSTRUCTOR_RELOAD = ConfigurationFactory.getInstance().getBoolean(CONSTRUCTOR_KEY, true);

  @Override
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader cl = Jersey2Plugin.class.getClassLoader();

    // Core-module processors are registered here, and again from checkDependencies when the Jersey
    // servlet container initializer is visible.
    Jersey2Initializer.registerCoreModuleCBPs();
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ResourceConfig", new ResourceConfigCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ResourceConfig$WrappingResourceConfig", new ResourceConfigWrappingResourceConfigCBP());

    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.internal.scanning.AnnotationAcceptingListener", new AnnotationAcceptingListenerCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.internal.monitoring.MonitoringEventListener", new MonitoringEventListenerCBP());

    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ApplicationHandler", new ApplicationHandlerCBP());
    integration.addIntegrationProcessor(cl, "com.squarespace.jersey2.guice.GuiceServiceLocatorGeneratorImpl", new GuiceServiceLocatorGeneratorImplCBP());

    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.ext.cdi1x.internal.SingleInjectionManagerStore", new SingleInjectionManagerStoreCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Only the presence of the servlet initializer class is checked; its absence does not stop the
    // plugin from activating.
    if (crs.getClassResource("org.glassfish.jersey.servlet.init.JerseyServletContainerInitializer") != null) {
      Jersey2Initializer.registerCoreModuleCBPs();
    }

    // Both conditions must hold: ResourceConfig must be visible through crs, and this loader must
    // not be shadowed by a parent copy of the plugin.
    return crs.getClassResource("org.glassfish.jersey.server.ResourceConfig") != null && !shouldBeIgnored(cl);
  }

  /**
   * Skips this plugin when it is already loaded by a parent class loader, unless ServerConfig is local to this class loader.
   */
  private boolean shouldBeIgnored(ClassLoader cl) {
    try {
      // ServerConfig is resolved through cl, then the plugin class is loaded from whichever loader
      // defined ServerConfig. The result is the loader that hosts the plugin copy sitting next to
      // Jersey. A null defining loader, meaning the bootstrap loader, is replaced by the system
      // class loader.
      Class<?> c = cl.loadClass("org.glassfish.jersey.server.ServerConfig");
      ClassLoader pluginCl = c.getClassLoader() != null ? c.getClassLoader() : MiscUtil.getSystemClassLoader();
      pluginCl = pluginCl.loadClass(Jersey2Plugin.class.getName()).getClassLoader();
      if (pluginCl == null) {
        pluginCl = MiscUtil.getSystemClassLoader();
      }

      // When the plugin and Jersey share this loader, this is the copy that should run.
      if (pluginCl == cl) {
        return false;
      }

      Logger logger = LoggerFactory.getLogger(PRODUCT_PREFIX);

      logger.info("{} in {} already has parent cl{} with same plugin, checking skipping condition...", Jersey2Plugin.class.getName(), MiscUtil.dumpToString(cl), MiscUtil.dumpToString(pluginCl));
      if (isLocalResource(cl, "org/glassfish/jersey/server/ServerConfig.class")) {
        logger.info("{} in {} will run.", Jersey2Plugin.class.getName(), MiscUtil.dumpToString(cl));

        // Asks the integration to treat the plugin and cbp packages as local to cl. The boolean
        // result only decides whether the log line is written, and the plugin runs either way.
        if (MiscIntegrationFactory.getInstance().addIntoLocalPackages(cl, "org/zeroturnaround/jrebel/" + PRODUCT_PREFIX.toLowerCase(), "org/zeroturnaround/jrebel/" + PRODUCT_PREFIX.toLowerCase() + "/cbp")) {
          logger.info("{} packages added into {}", Jersey2Plugin.class.getName(), MiscUtil.dumpToString(cl));
        }
        return false;
      }

      logger.info("Prevented loading {} in {} as it is already loaded in {}", Jersey2Plugin.class.getName(), MiscUtil.dumpToString(cl), MiscUtil.dumpToString(pluginCl));
      return true;
    } catch (ClassNotFoundException | NoClassDefFoundError | IOException e) {
      return false;
    }
  }

  /**
   * Counts URLs for the resource seen through cl and through its parent. A difference means cl
   * contributes its own copy. For example, 2 URLs via cl and 1 via the parent returns true. With
   * no parent, parentList is the same list, so the sizes match and the result is false.
   */
  private boolean isLocalResource(ClassLoader cl, String resourceName) throws IOException {
    List<URL> list = Collections.list(cl.getResources(resourceName));
    List<URL> parentList = cl.getParent() != null ? Collections.list(cl.getParent().getResources(resourceName)) : list;
    return list.size() != parentList.size();
  }

  @Override
  public String getId() {
    return "jersey2_plugin";
  }

  @Override
  public String getName() {
    return "Jersey 2 plugin";
  }

  @Override
  public String getDescription() {
    return "Support for Jersey 2 configuration reloading";
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

}
