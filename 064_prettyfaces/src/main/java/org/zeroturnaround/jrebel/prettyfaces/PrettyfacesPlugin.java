package org.zeroturnaround.jrebel.prettyfaces;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.prettyfaces.cbp.ClassLoaderConfigurationProviderCBP;
import org.zeroturnaround.jrebel.prettyfaces.cbp.ContextSpecifiedConfigurationProviderCBP;
import org.zeroturnaround.jrebel.prettyfaces.cbp.DefaultDevelopmentModeDetectorCBP;
import org.zeroturnaround.jrebel.prettyfaces.cbp.DefaultXMLConfigurationProviderCBP;
import org.zeroturnaround.jrebel.prettyfaces.cbp.PrettyConfigReloaderCBP;
import org.zeroturnaround.jrebel.prettyfaces.cbp.PrettyConfiguratorCBP;

public class PrettyfacesPlugin implements Plugin {

  /*
   * (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#preinit()
   */
  public void preinit() {
    // Processors are bound by fully qualified class name, so the names must match the framework
    // classes exactly for a processor to apply.
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader cl = PrettyfacesPlugin.class.getClassLoader();

    // To determine if the build is a dev build or not
    integration.addIntegrationProcessor(cl, "com.ocpsoft.pretty.faces.config.reload.DefaultDevelopmentModeDetector", new DefaultDevelopmentModeDetectorCBP());

    // Reports the framework version and clears the cached configuration after it is built
    integration.addIntegrationProcessor(cl, "com.ocpsoft.pretty.faces.config.PrettyConfigurator", new PrettyConfiguratorCBP());

    // Marks config files as dependencies so the whole config is reloaded on change
    integration.addIntegrationProcessor(cl, "com.ocpsoft.pretty.faces.config.spi.DefaultXMLConfigurationProvider", new DefaultXMLConfigurationProviderCBP());
    // These providers also register their config files with the shared monitor, so a change to any
    // of those files triggers a reload.
    integration.addIntegrationProcessor(cl, "com.ocpsoft.pretty.faces.config.spi.ClassLoaderConfigurationProvider", new ClassLoaderConfigurationProviderCBP());
    integration.addIntegrationProcessor(cl, "com.ocpsoft.pretty.faces.config.spi.ContextSpecifiedConfigurationProvider", new ContextSpecifiedConfigurationProviderCBP());

    // Allows to reload pretty configuration on change in path config file
    integration.addIntegrationProcessor(cl, "com.ocpsoft.pretty.faces.config.reload.PrettyConfigReloader", new PrettyConfigReloaderCBP());
  }

  /**
   * The plugin is enabled only when the framework's reloader class is on the class path, because
   * PrettyConfigReloaderCBP hooks that class to trigger reloads.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("com.ocpsoft.pretty.faces.config.reload.PrettyConfigReloader") != null;
  }

  public String getId() {
    return "prettyfaces_plugin";
  }

  public String getName() {
    return "Prettyfaces plugin";
  }

  /**
   * The description is HTML list-item markup.
   */
  public String getDescription() {
    return "<li>Enables prettyfaces-config.xml reloading.</li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
