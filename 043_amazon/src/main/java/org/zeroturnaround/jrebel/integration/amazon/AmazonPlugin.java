/*
 * Registers a JRebel bytecode processor for the Amazon UI toolkit's DataSourceRegistryConfig
 * class, loading it through this plugin's class loader, and enables the plugin only where that
 * class can be found as a resource.
 */
package org.zeroturnaround.jrebel.integration.amazon;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.amazon.cbp.DataSourceRegistryConfigCBP;

public class AmazonPlugin implements Plugin {

  public AmazonPlugin() {
  }

  public void preinit() {
    Integration i = IntegrationFactory.getInstance();

    ClassLoader cl = AmazonPlugin.class.getClassLoader();

    i.addIntegrationProcessor(cl, "com.amazon.uitoolkit.integration.horizonte.includes.DataSourceRegistryConfig",
      new DataSourceRegistryConfigCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The dependency check is a resource lookup, so the plugin is enabled only when the toolkit
    // class is visible through the given resource source.
    return crs.getClassResource("com.amazon.uitoolkit.integration.horizonte.includes.DataSourceRegistryConfig") != null;
  }

  public String getId() {
    return "amazon_plugin";
  }

  public String getName() {
    return "Amazon UI toolkit Plugin";
  }

  public String getDescription() {
    return "<li>Allows reloading of Amazon @DataSource annotations.</li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
