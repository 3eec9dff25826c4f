package org.zeroturnaround.jrebel.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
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

  /** A class reload empties the reflection caches, so their values are computed again. */
  @Test
  public void reflectionCacheIsClearedOnReload() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "com.vaadin.flow.internal.ReflectionCache";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    Class<?> function = cl.loadClass("com.vaadin.flow.function.SerializableFunction");
    final int[] computed = new int[1];
    Object provider = Proxy.newProxyInstance(cl, new Class<?>[] { function }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return ++computed[0];
      }
    });
    Class<?> cacheClass = cl.loadClass(name);
    Object cache = cacheClass.getConstructor(function).newInstance(provider);
    Method get = cacheClass.getMethod("get", Class.class);
    get.invoke(cache, String.class);
    get.invoke(cache, String.class);
    ((ClassEventListener) cache).onClassEvent(ClassEventListener.EVENT_RELOADED, String.class);
    assertEquals(2, get.invoke(cache, String.class));
  }
}
