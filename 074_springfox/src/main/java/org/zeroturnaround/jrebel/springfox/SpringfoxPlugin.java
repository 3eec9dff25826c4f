/*
 * Registers bytecode processors so that Springfox's documentation bootstrapper, plugin manager,
 * Swagger/OpenAPI controllers, model caches, model context and handler method resolver are patched
 * when their classes load. preinit runs the registrations, and checkDependencies decides per class
 * loader whether the plugin applies at all. It applies only when both Spring plugins are enabled
 * in configuration and the Springfox bootstrapper class can be found. The remaining methods return
 * fixed identity strings.
 */
package org.zeroturnaround.jrebel.springfox;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.springfox.cbp.CachingModelDependencyProviderCBP;
import org.zeroturnaround.jrebel.springfox.cbp.CachingModelPropertiesProviderCBP;
import org.zeroturnaround.jrebel.springfox.cbp.CachingModelProviderCBP;
import org.zeroturnaround.jrebel.springfox.cbp.DocumentationPluginsBootstrapperCBP;
import org.zeroturnaround.jrebel.springfox.cbp.DocumentationPluginsManagerCBP;
import org.zeroturnaround.jrebel.springfox.cbp.HandlerMethodResolverCBP;
import org.zeroturnaround.jrebel.springfox.cbp.ModelContextCBP;
import org.zeroturnaround.jrebel.springfox.cbp.Swagger2ControllerCBP;

/**
 * Plugin entry point.
 *
 */
public class SpringfoxPlugin implements Plugin {

  /**
   * Used as the logger name when checkDependencies reports disabled dependencies.
   */
  public static final String PRODUCT_PREFIX = "Springfox";

  @Override
  public void preinit() {
    // This loader is passed with every registration below, paired with the Springfox class name
    // each processor targets.
    final ClassLoader cl = SpringfoxPlugin.class.getClassLoader();
    final Integration integration = IntegrationFactory.getInstance();

    // Register class processors for the Springfox classes that need patching on reload
    integration.addIntegrationProcessor(cl, "springfox.documentation.spring.web.plugins.DocumentationPluginsBootstrapper",
        new DocumentationPluginsBootstrapperCBP());
    integration.addIntegrationProcessor(cl, "springfox.documentation.spring.web.plugins.DocumentationPluginsManager",
        new DocumentationPluginsManagerCBP());
    // One processor instance covers five controller names, both the swagger2 and oas variants,
    // each for WebMvc and WebFlux, so the same patch logic must suit all of them.
    integration.addIntegrationProcessor(cl, new String[] {
      "springfox.documentation.swagger2.web.Swagger2Controller",
      "springfox.documentation.swagger2.web.Swagger2ControllerWebMvc",
      "springfox.documentation.swagger2.web.Swagger2ControllerWebFlux",
      "springfox.documentation.oas.web.OpenApiControllerWebMvc",
      "springfox.documentation.oas.web.OpenApiControllerWebFlux",
    }, new Swagger2ControllerCBP());
    // The three caching providers each get their own processor, as do ModelContext and
    // HandlerMethodResolver below.
    integration.addIntegrationProcessor(cl, "springfox.documentation.schema.CachingModelProvider", new CachingModelProviderCBP());
    integration.addIntegrationProcessor(cl, "springfox.documentation.schema.CachingModelDependencyProvider", new CachingModelDependencyProviderCBP());
    integration.addIntegrationProcessor(cl, "springfox.documentation.schema.property.CachingModelPropertiesProvider", new CachingModelPropertiesProviderCBP());
    integration.addIntegrationProcessor(cl, "springfox.documentation.spi.schema.contexts.ModelContext", new ModelContextCBP());
    integration.addIntegrationProcessor(cl, "springfox.documentation.spring.web.readers.operation.HandlerMethodResolver", new HandlerMethodResolverCBP());
  }

  /**
   * Check that plugin is applicable to coming through CL.
   *
   * @return true if all dependencies are ok, false otherwise
   */
  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    ConfigurationFactory cf = ConfigurationFactory.getInstance();
    // Both Spring plugins must be enabled; if either is off, the plugin logs once per check and
    // declines without looking for Springfox classes.
    if (!cf.isPluginEnabled("spring_plugin") || !cf.isPluginEnabled("spring_plugin_plugin")) {
      LoggerFactory.getLogger(PRODUCT_PREFIX).info("Plugin will not be enabled because some of its dependencies are disabled.");
      return false;
    }

    // Springfox counts as present only if the bootstrapper class resource is visible through crs;
    // this is the same class the first processor targets.
    return crs.getClassResource("springfox.documentation.spring.web.plugins.DocumentationPluginsBootstrapper") != null;
  }

  @Override
  public String getId() {
    return "springfox_plugin";
  }

  @Override
  public String getName() {
    return "Springfox plugin";
  }

  @Override
  public String getDescription() {
    return "Enables reloading Springfox configuration";
  }

  @Override
  public String getAuthor() {
    // No author or website is declared, so both getters return null.
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }
}
