package org.zeroturnaround.jrebel.glassfish;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Modifier;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class GlassFishPluginTest {

  /** The EJB container swaps its invocation map for a proxy subclass of MethodMap, final in GlassFish. */
  @Test
  public void methodMapCanBeProxied() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "com.sun.ejb.containers.util.MethodMap";
    Class<?> methodMap = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name)).loadClass(name);

    assertFalse(Modifier.isFinal(methodMap.getModifiers()));
    assertFalse(Modifier.isFinal(methodMap.getDeclaredMethod("clear").getModifiers()));
    ProxyFactory factory = new ProxyFactory();
    factory.setSuperclass(methodMap);
    assertTrue(methodMap.isAssignableFrom(factory.createClass()));
  }
}
