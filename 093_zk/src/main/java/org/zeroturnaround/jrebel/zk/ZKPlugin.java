/*
 * Plugin for the class-reloading runtime that becomes active only when the ZK EL bean resolver
 * class is visible. In that case, preinit registers five bytecode processors for ZK classes. Each
 * processor is keyed by the fully qualified name of the class it rewrites. The other methods
 * return fixed metadata.
 */
package org.zeroturnaround.jrebel.zk;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.zk.cbp.BeanELResolverCBP;
import org.zeroturnaround.jrebel.zk.cbp.CacheMapCBP;
import org.zeroturnaround.jrebel.zk.cbp.LabelLoaderImplCBP;
import org.zeroturnaround.jrebel.zk.cbp.ResourceCacheCBP;

/**
 * ZK Framework plugin
 */
public class ZKPlugin implements Plugin {

  public static final String PRODUCT_PREFIX = "ZK";

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource resources) {
    // The plugin is enabled only when a resource for this one class is found; the other four
    // patched classes are not checked here.
    return resources.getClassResource("org.zkoss.zel.BeanELResolver") != null;
  }

  @Override
  public void preinit() {
    // Processors are registered with the plugin's own class loader, not with the loader passed to
    // checkDependencies.
    ClassLoader cl = ZKPlugin.class.getClassLoader();

    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.zkoss.zel.BeanELResolver", new BeanELResolverCBP());
    integration.addIntegrationProcessor(cl, "org.zkoss.util.resource.ResourceCache", new ResourceCacheCBP());
    integration.addIntegrationProcessor(cl, "org.zkoss.util.CacheMap", new CacheMapCBP());
    integration.addIntegrationProcessor(cl, "org.zkoss.util.resource.impl.LabelLoaderImpl", new LabelLoaderImplCBP());
    integration.addIntegrationProcessor(cl, "org.zkoss.zk.ui.impl.AbstractWebApp", new AbstractWebAppCBP());
  }

  @Override
  public String getAuthor() {
    return null;
  }

  /**
   * Returns the description of the plugin, may be in html
   */
  public String getDescription() {
    return "<li>Integrates with ZK Framework caches</li>";
  }

  @Override
  public String getId() {
    return "zk_plugin";
  }

  @Override
  public String getName() {
    return "ZK Framework plugin";
  }

  @Override
  public String getWebsite() {
    return null;
  }
}
