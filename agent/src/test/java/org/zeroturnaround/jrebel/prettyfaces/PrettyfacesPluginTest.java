package org.zeroturnaround.jrebel.prettyfaces;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class PrettyfacesPluginTest {

  /** Without an explicit setting the application counts as in development, so config reloads run. */
  @Test
  public void developmentModeIsOnUnlessSetOff() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "com.ocpsoft.pretty.faces.config.reload.DefaultDevelopmentModeDetector";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    Class<?> detector = cl.loadClass(name);
    Class<?> servletContext = cl.loadClass("javax.servlet.ServletContext");
    Method isDevelopmentMode = detector.getMethod("isDevelopmentMode", servletContext);
    assertEquals(Boolean.TRUE, isDevelopmentMode.invoke(detector.newInstance(), context(servletContext, null)));
    assertEquals(Boolean.FALSE, isDevelopmentMode.invoke(detector.newInstance(), context(servletContext, "false")));
  }

  private static Object context(Class<?> servletContext, final String development) {
    return Proxy.newProxyInstance(servletContext.getClassLoader(), new Class<?>[] { servletContext }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return "getInitParameter".equals(method.getName()) ? development : null;
      }
    });
  }
}
