/*
 * Plugin that hooks into Payara Micro's MicroProfile Config classes so that edits to
 * properties-file config sources show up without a restart. In preinit it registers three bytecode
 * processors, one per Payara class named by its full name. The resolver processor captures which
 * URL each Properties object was read from. The config source processor adds a reloader fed with
 * that URL, and a separate processor is registered for PayaraConfig. checkDependencies turns the
 * plugin on only when PayaraConfig is present.
 */
package org.zeroturnaround.jrebel.integration.payara.micro;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.payara.micro.cbp.ConfigProviderResolverImplCBP;
import org.zeroturnaround.jrebel.integration.payara.micro.cbp.PayaraConfigCBP;
import org.zeroturnaround.jrebel.integration.payara.micro.cbp.PropertiesConfigSourceCBP;

public class PayaraMicroPlugin implements Plugin {

  public static final String PRODUCT_PREFIX = "Payara-Micro";

  @Override
  public void preinit() {
    // The plugin's own class loader is passed with each registration, so the processor classes are
    // resolved from the plugin's loader.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(
        cl,
        "fish.payara.nucleus.microprofile.config.source.PropertiesConfigSource",
        new PropertiesConfigSourceCBP()
    );
    integration.addIntegrationProcessor(
        cl,
        "fish.payara.nucleus.microprofile.config.spi.ConfigProviderResolverImpl",
        new ConfigProviderResolverImplCBP()
    );
    integration.addIntegrationProcessor(
        cl,
        "fish.payara.nucleus.microprofile.config.spi.PayaraConfig",
        new PayaraConfigCBP()
    );
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The plugin is active only if the PayaraConfig class resource can be found, which shows a
    // Payara build with MicroProfile Config.
    return crs.getClassResource("fish.payara.nucleus.microprofile.config.spi.PayaraConfig") != null;
  }

  @Override
  public String getId() {
    return "payara_micro_plugin";
  }

  @Override
  public String getName() {
    return "Payara Micro plugin";
  }

  @Override
  public String getDescription() {
    // Description, author and website are left unset and return null.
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
