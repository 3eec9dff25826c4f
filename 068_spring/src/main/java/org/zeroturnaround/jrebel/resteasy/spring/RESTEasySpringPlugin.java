/*
 * Hooks RESTEasy's Spring bean processor into the JRebel plugin lifecycle. preinit registers a
 * bytecode processor for that class, and checkDependencies decides whether the plugin activates.
 * Activation needs two things: the Spring plugin must be enabled in configuration, and the
 * RESTEasy Spring class must be found through the given resource source. The remaining methods
 * return fixed identity values.
 */
package org.zeroturnaround.jrebel.resteasy.spring;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.resteasy.spring.cbp.SpringBeanProcessorCBP;

public class RESTEasySpringPlugin implements Plugin {

  public final static String PRODUCT_PREFIX = "RESTEasy-Spring";

  @Override
  public void preinit() {
    ClassLoader cl = RESTEasySpringPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(
      cl,
      "org.jboss.resteasy.plugins.spring.SpringBeanProcessor",
      new SpringBeanProcessorCBP()
    );
  }

  @Override
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
    // If spring_plugin is disabled, this plugin is turned off too, and the reason is logged before
    // any classpath lookup happens.
    if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_plugin")) {
      LoggerFactory.getLogger(PRODUCT_PREFIX).info(
        "Plugin will not be enabled because some of its dependencies are disabled."
      );
      return false;
    }

    // A null resource means RESTEasy's Spring integration is not visible here, so the plugin stays
    // off.
    return crs.getClassResource("org.jboss.resteasy.plugins.spring.SpringBeanProcessor") != null;
  }

  @Override
  public String getId() {
    return "resteasy_spring_plugin";
  }

  @Override
  public String getName() {
    return "RESTEasy Spring plugin";
  }

  @Override
  public String getDescription() {
    return "Enables adding JAX-RS endpoints with RESTEasy Spring";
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
