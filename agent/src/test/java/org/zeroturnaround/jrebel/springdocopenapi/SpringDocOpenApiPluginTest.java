package org.zeroturnaround.jrebel.springdocopenapi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class SpringDocOpenApiPluginTest {

  @Test
  public void openApiServiceCleansItsCache() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.springdoc.core.service.OpenAPIService";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    assertTrue(CacheCleaner.class.isAssignableFrom(cl.loadClass(name)));
    assertTrue(CacheCleaner.class.isAssignableFrom(cl.loadClass("org.springdoc.core.providers.SpringWebProvider")));
  }
}
