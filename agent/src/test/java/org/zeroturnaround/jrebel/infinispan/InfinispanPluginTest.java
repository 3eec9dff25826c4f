package org.zeroturnaround.jrebel.infinispan;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class InfinispanPluginTest {

  static final String EXTENSION = "org.infinispan.cdi.util.defaultbean.DefaultBeanExtension";

  /** Once discovery is over, the discovery observers return at once (else they fail on null events). */
  @Test
  public void observersDoNothingAfterDiscovery() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    Class<?> c = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(EXTENSION)).loadClass(EXTENSION);
    Object extension = c.newInstance();
    Field over = c.getDeclaredField("beanDiscoveryOver");
    over.setAccessible(true);
    over.set(extension, true);
    for (Method m : c.getDeclaredMethods()) {
      if (m.getName().equals("processAnnotatedType") || m.getName().equals("afterBeanDiscovery")) {
        m.setAccessible(true);
        m.invoke(extension, new Object[m.getParameterTypes().length]);
      }
    }
    assertTrue(over.getBoolean(extension));
  }
}
