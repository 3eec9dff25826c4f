package org.zeroturnaround.jrebel.integration.eclipselinkmoxy;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class EclipseLinkMOXyPluginTest {

  // MoxyJAXBReloader names MOXy's types, so it runs only where MOXy and the agent share a class
  // loader; this loader keeps them apart, so the test checks the patched class without running it.
  @Test
  public void jaxbContextGetsAReloadHook() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.eclipse.persistence.jaxb.JAXBContext";
    Class<?> c = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name)).loadClass(name);

    c.getDeclaredMethod("reload");
    c.getDeclaredField("reloader");
  }
}
