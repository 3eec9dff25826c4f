/*
 * Registers two class processors with JRebel's integration during preinit, one for Spring Plugin's
 * registry support class and one for its registry factory bean, both bound to this plugin's class
 * loader. checkDependencies reports the plugin usable only when the registry support class
 * resource can be found.
 */
package org.zeroturnaround.jrebel.springplugin;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;

/**
 * This plugin adds support for Spring Plugin.
 */
public class SpringPluginPlugin implements Plugin {

  static final String PRODUCT_PREFIX = "Spring-Plugin";

  public void preinit() {
    // The processors are registered against this loader, the one that loaded the plugin classes.
    ClassLoader cl = SpringPluginPlugin.class.getClassLoader();

    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(
        cl,
        "org.springframework.plugin.core.PluginRegistrySupport",
        new PluginRegistrySupportCBP());

    integration.addIntegrationProcessor(
        cl,
        "org.springframework.plugin.core.support.PluginRegistryFactoryBean",
        new PluginRegistryFactoryBeanCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Asks for the class file as a resource rather than loading it, and a null result means Spring
    // Plugin is absent.
    return crs.getClassResource("org.springframework.plugin.core.PluginRegistrySupport") != null;
  }

  public String getId() {
    return "spring_plugin_plugin";
  }

  public String getName() {
    return "Spring Plugin plugin";
  }

  public String getDescription() {
    return "Enables integration with Spring Plugin.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
