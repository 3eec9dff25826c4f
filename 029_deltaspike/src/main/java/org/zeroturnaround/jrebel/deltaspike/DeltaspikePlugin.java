/*
 * Plugin entry point that registers one Javassist bytecode processor for each DeltaSpike class
 * that gets patched at load time. checkDependencies treats the plugin as applicable only when the
 * core message bundle extension class resource can be found. preinit only registers processors
 * against this plugin's class loader; the patching itself happens later, as each named class is
 * loaded. The remaining methods supply the plugin's id, name and description, with null for author
 * and website.
 */
package org.zeroturnaround.jrebel.deltaspike;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.deltaspike.cbp.AsmDeltaSpikeProxyClassGeneratorCBP;
import org.zeroturnaround.jrebel.deltaspike.cbp.ConverterAndValidatorProxyExtensionCBP;
import org.zeroturnaround.jrebel.deltaspike.cbp.DeltaSpikeContextExtensionCBP;
import org.zeroturnaround.jrebel.deltaspike.cbp.DeltaSpikeProxyContextualLifecycleCBP;
import org.zeroturnaround.jrebel.deltaspike.cbp.DeltaSpikeProxyFactoryCBP;
import org.zeroturnaround.jrebel.deltaspike.cbp.MessageBundleExtensionCBP;
import org.zeroturnaround.jrebel.deltaspike.cbp.PartialBeanBindingExtensionCBP;
import org.zeroturnaround.jrebel.deltaspike.cbp.RepositoryComponentsCBP;
import org.zeroturnaround.jrebel.deltaspike.cbp.RepositoryMetadataHandlerCBP;
import org.zeroturnaround.jrebel.deltaspike.cbp.SecurityMetaDataStorageCBP;

public class DeltaspikePlugin implements Plugin {

  /**
   * Each call pairs a fully qualified DeltaSpike class name with the processor that rewrites that
   * class: guards against repeated extension runs, proxy regeneration, and repository refresh.
   */
  public void preinit() {
    ClassLoader cl = DeltaspikePlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl,
      "org.apache.deltaspike.core.impl.message.MessageBundleExtension",
      new MessageBundleExtensionCBP());
    integration.addIntegrationProcessor(cl,
      "org.apache.deltaspike.partialbean.impl.PartialBeanBindingExtension",
      new PartialBeanBindingExtensionCBP());
    integration.addIntegrationProcessor(cl,
      "org.apache.deltaspike.security.impl.extension.SecurityMetaDataStorage",
      new SecurityMetaDataStorageCBP());
    integration.addIntegrationProcessor(cl,
      "org.apache.deltaspike.core.impl.scope.DeltaSpikeContextExtension",
      new DeltaSpikeContextExtensionCBP());
    integration.addIntegrationProcessor(cl,
      "org.apache.deltaspike.jsf.impl.injection.proxy.ConverterAndValidatorProxyExtension",
      new ConverterAndValidatorProxyExtensionCBP());
    // The repository components processor re-adds reloaded repository classes; the metadata
    // handler processor re-runs init when reloaded classes are reported.
    integration.addIntegrationProcessor(cl,
      "org.apache.deltaspike.data.impl.meta.RepositoryComponents",
      new RepositoryComponentsCBP());
    // The factory, generator and contextual lifecycle processors work as a set: the generator
    // defines proxies as reloadable classes, the factory records listeners and instances, and the
    // lifecycle hands each created proxy back to the factory.
    integration.addIntegrationProcessor(cl,
      "org.apache.deltaspike.proxy.api.DeltaSpikeProxyFactory",
      new DeltaSpikeProxyFactoryCBP());
    integration.addIntegrationProcessor(cl,
      "org.apache.deltaspike.proxy.impl.AsmDeltaSpikeProxyClassGenerator",
      new AsmDeltaSpikeProxyClassGeneratorCBP());
    integration.addIntegrationProcessor(cl,
      "org.apache.deltaspike.proxy.api.DeltaSpikeProxyContextualLifecycle",
      new DeltaSpikeProxyContextualLifecycleCBP());
    integration.addIntegrationProcessor(cl,
      "org.apache.deltaspike.data.impl.meta.RepositoryMetadataHandler",
      new RepositoryMetadataHandlerCBP());
  }

  /**
   * Only the core message bundle extension is probed, so the plugin counts as applicable even when
   * the optional modules named in preinit are absent.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.apache.deltaspike.core.impl.message.MessageBundleExtension") != null;
  }

  public String getAuthor() {
    return null;
  }

  /**
   * The description is returned as an HTML list item.
   */
  public String getDescription() {
    return "<li>Prevents exceptions during class reloading.</li>";
  }

  public String getId() {
    return "deltaspike_plugin";
  }

  public String getName() {
    return "Deltaspike plugin";
  }

  public String getWebsite() {
    return null;
  }

}
