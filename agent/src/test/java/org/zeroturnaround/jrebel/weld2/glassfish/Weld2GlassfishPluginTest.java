package org.zeroturnaround.jrebel.weld2.glassfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class Weld2GlassfishPluginTest {

  /** Weld compares EJB descriptors of a rescanned archive by EJB name and bean class name. */
  @Test
  public void ejbDescriptorGetsIdentityOfNameAndClass() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.glassfish.weld.ejb.EjbDescriptorImpl";
    Class<?> descriptor = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name)).loadClass(name);

    assertTrue(JrGlassFishEjbDescriptorImpl.class.isAssignableFrom(descriptor));
    assertEquals(descriptor, descriptor.getDeclaredMethod("equals", Object.class).getDeclaringClass());
    assertEquals(descriptor, descriptor.getDeclaredMethod("hashCode").getDeclaringClass());
  }
}
