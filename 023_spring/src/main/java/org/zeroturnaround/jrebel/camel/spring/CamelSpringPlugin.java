/*
 * Hooks Camel's Spring XML classes into JRebel by registering bytecode processors for them by
 * class name. The plugin turns itself on only when the Spring plugin is enabled and one of the two
 * CamelContextFactoryBean classes is on the class path. preinit wires the processors against this
 * plugin's class loader, and checkDependencies decides whether the plugin applies at all.
 */
package org.zeroturnaround.jrebel.camel.spring;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.camel.spring.cbp.AbstractCamelContextFactoryBeanCBP;
import org.zeroturnaround.jrebel.camel.spring.cbp.BridgePropertyPlaceholderConfigurerCBP;
import org.zeroturnaround.jrebel.camel.spring.cbp.CamelContextFactoryBeanCBP;

public class CamelSpringPlugin implements Plugin {

  /**
   * Also serves as the logger name when the plugin declines to load.
   */
  public static final String PRODUCT_PREFIX = "Camel-Spring";

  @Override
  public void preinit() {
    ClassLoader cl = CamelSpringPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // Both package locations of the factory bean are listed, and the same processor handles
    // whichever one is present.
    integration.addIntegrationProcessor(cl, new String[] {"org.apache.camel.spring.CamelContextFactoryBean", "org.apache.camel.spring.xml.CamelContextFactoryBean"}, new CamelContextFactoryBeanCBP());
    integration.addIntegrationProcessor(cl, "org.apache.camel.core.xml.AbstractCamelContextFactoryBean", new AbstractCamelContextFactoryBeanCBP());
    integration.addIntegrationProcessor(cl, "org.apache.camel.spring.spi.BridgePropertyPlaceholderConfigurer", new BridgePropertyPlaceholderConfigurerCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The processors inject calls to JrBeanReloader from the Spring support, so the plugin stays
    // off whenever spring_plugin is disabled.
    if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_plugin")) {
      LoggerFactory.getLogger(PRODUCT_PREFIX).info("Plugin will not be enabled because some of its dependencies are disabled.");
      return false;
    }
    // Only the spring version of camel is supported
    return crs.getClassResource("org.apache.camel.spring.CamelContextFactoryBean") != null ||
        crs.getClassResource("org.apache.camel.spring.xml.CamelContextFactoryBean") != null;
  }

  @Override
  public String getId() {
    // The plugin's identifier, which is separate from its display name and from PRODUCT_PREFIX.
    return "camel_plugin";
  }
  @Override
  public String getName() {
    return "Camel Spring plugin";
  }
  @Override
  public String getDescription() {
    // Description, author and website are left unset.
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
