/*
 * Hooks JRebel into springdoc-openapi. When the plugin is enabled, preinit registers three
 * bytecode processors, each keyed by the fully qualified name of a springdoc class, and those
 * processors patch the classes as they load. checkDependencies turns the whole plugin on or off
 * depending on whether SpringDocConfiguration is present, which is the same class the first
 * processor targets.
 */
package org.zeroturnaround.jrebel.springdocopenapi;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.springdocopenapi.cbp.OpenAPIServiceCBP;
import org.zeroturnaround.jrebel.springdocopenapi.cbp.SpringDocConfigurationCBP;
import org.zeroturnaround.jrebel.springdocopenapi.cbp.SpringWebProviderCBP;

/**
 * Declares the plugin and registers the bytecode processors for the springdoc-openapi classes.
 */
public class SpringDocOpenApiPlugin implements Plugin {

  /**
   * SpringDocConfigurationCBP uses this as the product label when it reports the library version.
   */
  public static final String PRODUCT_PREFIX = "springdoc-openapi";

  @Override
  public void preinit() {
    final ClassLoader cl = getClass().getClassLoader();
    final Integration integration = IntegrationFactory.getInstance();
    // Targets are given as plain strings, so this plugin compiles and loads without importing any
    // springdoc class.
    integration.addIntegrationProcessor(cl, "org.springdoc.core.configuration.SpringDocConfiguration", new SpringDocConfigurationCBP());
    integration.addIntegrationProcessor(cl, "org.springdoc.core.service.OpenAPIService", new OpenAPIServiceCBP());
    integration.addIntegrationProcessor(cl, "org.springdoc.core.providers.SpringWebProvider", new SpringWebProviderCBP());
  }


  @Override
  public boolean checkDependencies(final ClassLoader cl, final ClassResourceSource crs) {
    // A null resource means springdoc is absent, so none of the processors are needed.
    return crs.getClassResource("org.springdoc.core.configuration.SpringDocConfiguration") != null;
  }

  @Override
  public String getId() {
    return "springdoc_openapi_plugin";
  }

  @Override
  public String getName() {
    return "springdoc-openapi plugin";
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
