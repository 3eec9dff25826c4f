package org.zeroturnaround.jrebel.vaadin;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class VaadinPluginTest {

  /**
   * The route registry initializer takes part in servlet reloads, and clearing the configured
   * routes also resets the route model, through the added JrRouteModel.
   */
  @Test
  public void routesAreReinitialized() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "com.vaadin.flow.router.internal.ConfigureRoutes";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    assertTrue(RebelServletContainerInitializer.class.isAssignableFrom(cl.loadClass("com.vaadin.flow.server.startup.RouteRegistryInitializer")));
    Class<?> configureRoutes = cl.loadClass(name);
    Object routes = configureRoutes.newInstance();
    Method getRouteModel = configureRoutes.getDeclaredMethod("getRouteModel");
    getRouteModel.setAccessible(true);
    assertTrue(getRouteModel.invoke(routes) instanceof JrRouteModel);
    configureRoutes.getMethod("clear").invoke(routes);
  }
}
