package org.zeroturnaround.jrebel.integration.axis2.was;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.ClassLoaderResourceSource;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrDefinitionImpl;

public class Axis2WasPluginTest {

  /**
   * WebSphere, whose launcher classes turn the plug-in on, is served by no registry; of its
   * targets only the WSDL definition (wsdl4j) is. The agent starts the plug-in on WebSphere alone,
   * so here it is started as the agent would there, and the real DefinitionImpl gets the cached
   * flag that the patched WSDL generator sets and the WSDL wrapper reads.
   */
  @Test
  public void wsdlDefinitionCarriesCachedFlag() throws Exception {
    ClassLoader cl = getClass().getClassLoader();
    AgentIntegration integration = Agent.start(cl, cl);
    Axis2WasPlugin plugin = new Axis2WasPlugin();
    assertFalse(plugin.checkDependencies(cl, new ClassLoaderResourceSource(cl)));
    plugin.preinit();

    String name = "com.ibm.wsdl.DefinitionImpl";
    JrDefinitionImpl cached = (JrDefinitionImpl) new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name)).loadClass(name).getDeclaredConstructor().newInstance();
    assertFalse(cached.jrIsCached());
    cached.jrSetCached(true);
    assertTrue(cached.jrIsCached());
  }
}
