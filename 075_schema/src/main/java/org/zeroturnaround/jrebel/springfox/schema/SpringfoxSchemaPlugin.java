/*
 * Registers three bytecode processors with JRebel so that the caches of Springfox's caching model
 * providers are cleaned on class reload. preinit attaches each processor to its target class name,
 * checkDependencies decides whether the plugin is enabled at all, and the remaining methods only
 * supply identifying metadata.
 */
package org.zeroturnaround.jrebel.springfox.schema;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.springfox.schema.cbp.CachingModelDependencyProviderCBP;
import org.zeroturnaround.jrebel.springfox.schema.cbp.CachingModelPropertiesProviderCBP;
import org.zeroturnaround.jrebel.springfox.schema.cbp.CachingModelProviderCBP;

/**
 * Springfox Schema plugin for JRebel.
 */
public class SpringfoxSchemaPlugin implements Plugin {

  /**
   * Logger name for this plugin's messages.
   */
  public static final String PRODUCT_PREFIX = "Springfox";

  @Override
  public void preinit() {
    ClassLoader cl = SpringfoxSchemaPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "springfox.documentation.schema.CachingModelProvider", new CachingModelProviderCBP());
    integration.addIntegrationProcessor(cl, "springfox.documentation.schema.CachingModelDependencyProvider", new CachingModelDependencyProviderCBP());
    integration.addIntegrationProcessor(cl, "springfox.documentation.schema.property.CachingModelPropertiesProvider", new CachingModelPropertiesProviderCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The plugin is enabled only when the plugin with id spring_plugin is enabled and
    // CachingModelProvider can be found; the other two target classes are not checked.
    if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_plugin")) {
      LoggerFactory.getLogger(PRODUCT_PREFIX).info("Plugin will not be enabled because some of its dependencies are disabled.");
      return false;
    }
    // A null resource means the Springfox schema classes are absent from this source, so the
    // plugin stays off.
    return crs.getClassResource("springfox.documentation.schema.CachingModelProvider") != null;
  }

  @Override
  public String getId() {
    return "springfox_plugin";
  }

  @Override
  public String getName() {
    return "Springfox Schema plugin";
  }

  @Override
  public String getDescription() {
    return null;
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
