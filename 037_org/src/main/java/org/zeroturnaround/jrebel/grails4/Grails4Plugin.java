/*
 * Hooks Grails 4 and related Spring classes into JRebel reloading by registering one bytecode
 * processor per target class with the integration service during preinit. Each processor is tied
 * to a fully qualified class name and to this plugin's class loader. checkDependencies decides
 * whether the plugin applies to an application, based on which Grails core classes its resources
 * contain. The DirectoryWatcher processor can be switched off through configuration, while the
 * rest are registered unconditionally.
 */
package org.zeroturnaround.jrebel.grails4;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.grails4.cbp.AbstractGrailsPluginManagerCBP;
import org.zeroturnaround.jrebel.grails4.cbp.AgentReloaderCBP;
import org.zeroturnaround.jrebel.grails4.cbp.BeanBuilderCBP;
import org.zeroturnaround.jrebel.grails4.cbp.ControllersGrailsPluginCBP;
import org.zeroturnaround.jrebel.grails4.cbp.DefaultGrailsApplicationCBP;
import org.zeroturnaround.jrebel.grails4.cbp.DirectoryWatcherCBP;
import org.zeroturnaround.jrebel.grails4.cbp.DomainClassCBP;
import org.zeroturnaround.jrebel.grails4.cbp.GrailsApplicationPostProcessorCBP;
import org.zeroturnaround.jrebel.grails4.cbp.GrailsComponentScanPostProcessorCBP;
import org.zeroturnaround.jrebel.grails4.cbp.GrailsDispatcherServletCBP;
import org.zeroturnaround.jrebel.grails4.cbp.ServicesGrailsPluginCBP;
import org.zeroturnaround.jrebel.grails4.cbp.UrlMappingsInfoHandlerAdapterCBP;

/**
 * The JRebel Plugin that patches Grails 4 classes to participate in reloading.
 */
public class Grails4Plugin implements Plugin {

  /**
   * Logger name shared by the processors, for example GrailsComponentScanPostProcessorCBP logs
   * under it.
   */
  public static final String PRODUCT_PREFIX = "grails4";
  public static final String STATS_PLUGIN_NAME = "grails";
  public static final String GRAILS_RELOAD_KEY = "ReloadGrails";
  public static final String RELOAD_BLOCK_KEY = "SPRING_RELOAD_BLOCK";

  /**
   * Registration only records which processor goes with which class name; the patching itself
   * happens later, when a matching class is loaded.
   */
  public void preinit() {

    Integration integration = IntegrationFactory.getInstance();
    // The plugin's own class loader is passed with every registration so that the processor
    // classes are resolved from the plugin.
    ClassLoader cl = Grails4Plugin.class.getClassLoader();

    integration.addIntegrationProcessor(cl, "org.springframework.boot.devtools.restart.AgentReloader", new AgentReloaderCBP());
    integration.addIntegrationProcessor(cl, "org.grails.plugins.web.controllers.ControllersGrailsPlugin", new ControllersGrailsPluginCBP());
    integration.addIntegrationProcessor(cl, "grails.core.DefaultGrailsApplication", new DefaultGrailsApplicationCBP());
    // Unlike the surrounding calls, this registration names no target class and passes a boolean
    // flag instead, so here it is not tied to one class name.
    integration.addIntegrationProcessor(cl, new DomainClassCBP(), true);
    integration.addIntegrationProcessor(cl, "org.grails.web.servlet.mvc.GrailsDispatcherServlet", new GrailsDispatcherServletCBP());
    integration.addIntegrationProcessor(cl, "org.grails.plugins.AbstractGrailsPluginManager", new AbstractGrailsPluginManagerCBP());
    integration.addIntegrationProcessor(cl, "org.grails.plugins.services.ServicesGrailsPlugin", new ServicesGrailsPluginCBP());
    integration.addIntegrationProcessor(cl, "grails.boot.config.GrailsApplicationPostProcessor", new GrailsApplicationPostProcessorCBP());
    integration.addIntegrationProcessor(cl, "org.grails.spring.context.annotation.GrailsComponentScanPostProcessor", new GrailsComponentScanPostProcessorCBP());
    integration.addIntegrationProcessor(cl, "grails.spring.BeanBuilder", new BeanBuilderCBP());
    integration.addIntegrationProcessor(cl, "org.grails.web.mapping.mvc.UrlMappingsInfoHandlerAdapter", new UrlMappingsInfoHandlerAdapterCBP());
    // The flag defaults to true when unset; setting rebel.grails.rebel_directory_watcher to false
    // leaves DirectoryWatcher unpatched.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.grails.rebel_directory_watcher", true)) {
      integration.addIntegrationProcessor(cl, "org.grails.io.watch.DirectoryWatcher", new DirectoryWatcherCBP());
    }
  }

  /**
   * Matches only when DefaultGrailsApplication is present together with at least one of three core
   * configuration class names. For example, resources holding DefaultGrailsApplication and
   * org.grails.plugins.CoreAutoConfiguration, but neither other name, still give true.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("grails.core.DefaultGrailsApplication") != null &&
      ((crs.getClassResource("org.grails.plugins.core.CoreConfiguration")) != null
         || (crs.getClassResource("org.grails.plugins.core.CoreAutoConfiguration")) != null
         || (crs.getClassResource("org.grails.plugins.CoreAutoConfiguration")) != null);
  }

  /**
   * Identifier string for the plugin, kept separate from the human-readable name and description
   * below.
   */
  public String getId() {
    return "grails4_plugin";
  }

  public String getName() {
    return "Grails 4 Plugin";
  }

  public String getDescription() {
    return "Make Grails 4 use JRebel for reloading";
  }

  /**
   * No author or website is supplied, so both getters return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
