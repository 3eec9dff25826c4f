package org.zeroturnaround.jrebel.liferay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.jrebel.liferay.util.LiferayDeployStatus;

public class LiferayStatusPluginTest {

  /** A plug-in context is tracked as loading from the start of its listener, until the portal is ready. */
  @Test
  public void pluginContextIsTrackedWhileLoading() throws Exception {
    AgentIntegration integration;
    System.setProperty("rebel.enable_test_hacks", "true");
    try {
      integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    }
    finally {
      System.clearProperty("rebel.enable_test_hacks");
    }
    String name = "com.liferay.portal.kernel.servlet.PluginContextListener";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    final Class<?> servletContext = cl.loadClass("javax.servlet.ServletContext");
    Object context = Proxy.newProxyInstance(cl, new Class<?>[] { servletContext }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return "getContextPath".equals(method.getName()) ? "/pkg-demo" : null;
      }
    });
    Class<?> event = cl.loadClass("javax.servlet.ServletContextEvent");
    Object listener = cl.loadClass(name).newInstance();
    try {
      listener.getClass().getMethod("contextInitialized", event).invoke(listener, event.getConstructor(servletContext).newInstance(context));
    }
    catch (Exception portalNotThere) {
      // the rest of the listener needs a running portal
    }
    assertTrue(LiferayDeployStatus.isTracked("/pkg-demo"));
    assertFalse(LiferayDeployStatus.isReady("/pkg-demo"));
  }
}
