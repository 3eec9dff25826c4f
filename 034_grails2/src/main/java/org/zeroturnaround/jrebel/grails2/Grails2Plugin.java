/*
 * Switches Grails reloading on through JVM system properties, then registers one processor
 * instance per target class name with JRebel's Integration, covering Grails 2 core, asset
 * pipeline, Spring, Hibernate and servlet context classes. All registrations use this plugin's own
 * class loader, and some take an array of class names so that one processor instance serves
 * several names. checkDependencies decides whether the plugin applies at all, while the remaining
 * methods only return descriptive metadata.
 */
package org.zeroturnaround.jrebel.grails2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.grails2.cbp.AbstractGrailsPluginManagerCBP;
import org.zeroturnaround.jrebel.grails2.cbp.AssetHelperCBP;
import org.zeroturnaround.jrebel.grails2.cbp.AssetPipelineFilterCBP;
import org.zeroturnaround.jrebel.grails2.cbp.AssetPipelineGrailsPluginCBP;
import org.zeroturnaround.jrebel.grails2.cbp.AssetProcessorServiceCBP;
import org.zeroturnaround.jrebel.grails2.cbp.ConfigurableLocalSessionFactoryBeanCBP;
import org.zeroturnaround.jrebel.grails2.cbp.DefaultGrailsApplicationCBP;
import org.zeroturnaround.jrebel.grails2.cbp.DefaultGrailsPluginCBP;
import org.zeroturnaround.jrebel.grails2.cbp.DefaultGroovyPageLocatorCBP;
import org.zeroturnaround.jrebel.grails2.cbp.DirectoryWatcherCBP;
import org.zeroturnaround.jrebel.grails2.cbp.DomainClassGrailsPluginCBP;
import org.zeroturnaround.jrebel.grails2.cbp.EnvironmentCBP;
import org.zeroturnaround.jrebel.grails2.cbp.GrailsConfigUtilsCBP;
import org.zeroturnaround.jrebel.grails2.cbp.GrailsContextLoaderListenerCBP;
import org.zeroturnaround.jrebel.grails2.cbp.GrailsDispatcherServletCBP;
import org.zeroturnaround.jrebel.grails2.cbp.GrailsDomainConfigurationUtilCBP;
import org.zeroturnaround.jrebel.grails2.cbp.GrailsProjectWatcherCBP;
import org.zeroturnaround.jrebel.grails2.cbp.GrailsProjectWatcherInnerClassCBP;
import org.zeroturnaround.jrebel.grails2.cbp.MetadataCBP;
import org.zeroturnaround.jrebel.grails2.cbp.PollingDirectoryWatcherCBP;
import org.zeroturnaround.jrebel.grails2.cbp.ReflectionUtilsCBP;
import org.zeroturnaround.jrebel.grails2.cbp.UrlMappingsFilterCBP;
import org.zeroturnaround.jrebel.grails2.util.GrailsVersionComparator;

/**
 * JRebel plugin including all patches needed to make Grails2 hot-deployable.
 */
public class Grails2Plugin implements Plugin {
  /**
   * One logger under the name "Grails2", the same name Grails2Reloader uses, so both classes write
   * to a single log category.
   */
  private static final Logger log = LoggerFactory.getLogger("Grails2");

  public static final String STATS_PLUGIN_NAME = "grails";
  public static final String GRAILS_RELOAD_KEY = "ReloadGrails";
  public static final GrailsVersionComparator VERSION_COMPARATOR = new GrailsVersionComparator();

  /**
   * System properties are JVM-wide, so these settings apply to every Grails 2 application running
   * in this JVM, which is why the message below says development mode is forced for all of them.
   */
  @Override
  public void preinit() {
    System.setProperty("grails.reload.enabled", "true");
    System.setProperty("grails.gsp.reload.interval", "0");
    System.setProperty("grails.gsp.enable.reload", "true");
    System.setProperty("grails.i18n.filecache.seconds", "0");
    System.setProperty("grails.gsp.disable.caching.resources", "true");

    log.infoEcho("Development mode is forced for all Grails 2 applications");

    // Every registration below passes this same class loader, the one that loaded this plugin
    // class.
    ClassLoader cl = Grails2Plugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // Each call pairs a fully qualified class name with a freshly created processor instance for
    // that class.
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.commons.DefaultGrailsApplication", new DefaultGrailsApplicationCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.plugins.AbstractGrailsPluginManager", new AbstractGrailsPluginManagerCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.plugins.DefaultGrailsPlugin", new DefaultGrailsPluginCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.web.mapping.filter.UrlMappingsFilter", new UrlMappingsFilterCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.plugins.DomainClassGrailsPlugin", new DomainClassGrailsPluginCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.commons.GrailsDomainConfigurationUtil", new GrailsDomainConfigurationUtilCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.web.pages.discovery.DefaultGroovyPageLocator",
        new DefaultGroovyPageLocatorCBP());
    integration.addIntegrationProcessor(cl, "grails.util.Metadata", new MetadataCBP());

    // GrailsProjectWatcher may live in either package
    String[] projectWatcherClasses = {"org.codehaus.groovy.grails.compiler.GrailsProjectWatcher",
        "org.codehaus.groovy.grails.project.compiler.GrailsProjectWatcher"};
    // The array overload shares one processor instance between both package variants, so the
    // watcher is handled whichever package the running Grails version uses.
    integration.addIntegrationProcessor(cl, projectWatcherClasses, new GrailsProjectWatcherCBP());

    // "$1" and "$2" are the binary names of the first two anonymous or local classes nested in
    // GrailsProjectWatcher, and all four package and class combinations share one processor
    // instance.
    String[] projectWatcherInnerClasses = {"org.codehaus.groovy.grails.compiler.GrailsProjectWatcher$1",
        "org.codehaus.groovy.grails.project.compiler.GrailsProjectWatcher$1",
        "org.codehaus.groovy.grails.compiler.GrailsProjectWatcher$2",
        "org.codehaus.groovy.grails.project.compiler.GrailsProjectWatcher$2"};
    integration.addIntegrationProcessor(cl, projectWatcherInnerClasses, new GrailsProjectWatcherInnerClassCBP());

    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.web.servlet.GrailsDispatcherServlet",
        new GrailsDispatcherServletCBP());

    integration.addIntegrationProcessor(cl, "asset.pipeline.AssetProcessorService", new AssetProcessorServiceCBP());
    integration.addIntegrationProcessor(cl, "asset.pipeline.AssetHelper", new AssetHelperCBP());
    // The same processor class is registered for two filter class names, each registration getting
    // its own instance.
    integration.addIntegrationProcessor(cl, "asset.pipeline.AssetPipelineFilter", new AssetPipelineFilterCBP());
    integration.addIntegrationProcessor(cl, "asset.pipeline.grails.AssetPipelineFilter", new AssetPipelineFilterCBP());
    // This name has no package prefix, so it refers to a class in the default package.
    integration.addIntegrationProcessor(cl, "AssetPipelineGrailsPlugin", new AssetPipelineGrailsPluginCBP());

    integration.addIntegrationProcessor(cl, "org.springframework.util.ReflectionUtils", new ReflectionUtilsCBP());
    integration.addIntegrationProcessor(cl, "grails.util.Environment", new EnvironmentCBP());

    // This is the only registration wrapped with withDuplicatePatchingProtection().
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.compiler.DirectoryWatcher", new DirectoryWatcherCBP().withDuplicatePatchingProtection());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.compiler.PollingDirectoryWatcher", new PollingDirectoryWatcherCBP());

    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.orm.hibernate.ConfigurableLocalSessionFactoryBean",
        new ConfigurableLocalSessionFactoryBeanCBP());

    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.web.context.GrailsContextLoaderListener",
        new GrailsContextLoaderListenerCBP());
    integration.addIntegrationProcessor(cl, "org.codehaus.groovy.grails.web.context.GrailsConfigUtils", new GrailsConfigUtilsCBP());

  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Enables the plugin only when the SpringResource class resource is found and
    // grails.boot.GrailsApp is not, so a classpath carrying the Grails 3 boot class is left alone.
    // Both checks are resource lookups through crs, for example SpringResource present and
    // GrailsApp present gives false.
    return (crs.getClassResource("org.codehaus.groovy.grails.core.io.SpringResource") != null
        && crs.getClassResource("grails.boot.GrailsApp") == null
    );
  }

  @Override
  public String getDescription() {
    return "Make Grails2 use JRebel instead of Spring Reloaded";
  }

  @Override
  public String getAuthor() {
    // Returning null here and in getWebsite and getTestedVersions means no value is supplied.
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

  @Override
  public String getId() {
    return "grails2_plugin";
  }

  @Override
  public String getName() {
    return "Grails 2 Plugin";
  }

  @Override
  public String getSupportedVersions() {
    // Descriptive text only, and nothing in this class compares it against the running Grails
    // version.
    return "2.2.0+";
  }

  @Override
  public String getTestedVersions() {
    return null;
  }

}
