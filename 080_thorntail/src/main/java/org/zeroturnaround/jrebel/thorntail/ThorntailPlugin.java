/*
 * Hooks into Thorntail by registering bytecode processors for specific classes. RuntimeDeployer
 * gets a processor that packs rebel module directories into jars, Runner gets one that swaps in
 * ThorntailURLClassLoader for parentless loaders, and both Swarm and bootstrap Main get one that
 * reports the framework version. checkDependencies makes the plugin apply only when Swarm or
 * RuntimeDeployer can be found as a class resource.
 */
package org.zeroturnaround.jrebel.thorntail;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.thorntail.cbp.MainVersionDetectorCBP;
import org.zeroturnaround.jrebel.thorntail.cbp.RunnerCBP;
import org.zeroturnaround.jrebel.thorntail.cbp.RuntimeDeployerCBP;

/**
 * Thorntail Plugin for JRebel.
 */
public class ThorntailPlugin implements Plugin {

  public static final String PRODUCT_PREFIX = "Thorntail";

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader cl = ThorntailPlugin.class.getClassLoader();
    integration.addIntegrationProcessor(cl, "org.wildfly.swarm.container.runtime.RuntimeDeployer", new RuntimeDeployerCBP());
    integration.addIntegrationProcessor(cl, "org.wildfly.swarm.runner.Runner", new RunnerCBP());
    integration.addIntegrationProcessor(cl, new String[] {
        "org.wildfly.swarm.Swarm",
        "org.wildfly.swarm.bootstrap.Main"
    }, new MainVersionDetectorCBP());
  }

  /**
   * True when either class is present, so applications that have only RuntimeDeployer on the path
   * are still covered.
   */
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    return classResourceSource.getClassResource("org.wildfly.swarm.Swarm") != null ||
        classResourceSource.getClassResource("org.wildfly.swarm.container.runtime.RuntimeDeployer") != null;
  }

  public String getId() {
    return "thorntail_plugin";
  }

  public String getName() {
    return "Thorntail plugin";
  }

  /**
   * Description, author and website are left unset by returning null.
   */
  public String getDescription() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
