package org.zeroturnaround.jrebel.core.jersey2;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.jrebel.jersey2.cbp.ComponentBagProducerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ResourceCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.RoutingStageCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ServerRuntimeCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ServletContainerCBP;

/**
 * Registers the processors of Jersey's core and servlet container classes: the ones that run the
 * reload check before a request and let the rebuilt routes take effect.
 */
public class Jersey2Initializer {

  private static Integration registeredWith;

  /**
   * Called from both Jersey2Plugin.checkDependencies and preinit; registers the processors once
   * with the current Integration.
   */
  public static synchronized void registerCoreModuleCBPs() {
    Integration integration = IntegrationFactory.getInstance();
    if (registeredWith == integration) {
      return;
    }
    registeredWith = integration;

    ClassLoader cl = Jersey2Initializer.class.getClassLoader();
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.servlet.ServletContainer", new ServletContainerCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.ServerRuntime", new ServerRuntimeCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.internal.routing.RoutingStage", new RoutingStageCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.server.model.Resource", new ResourceCBP());
    integration.addIntegrationProcessor(cl, "org.glassfish.jersey.model.internal.ComponentBag$5", new ComponentBagProducerCBP());
  }
}
