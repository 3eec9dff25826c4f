package org.zeroturnaround.jrebel.spring.metro;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.javarebel.spring.JrMetroServletDelegate;

public class SpringMetroPluginTest {

  @Test
  public void servletDelegateTakesNewAdapters() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "com.sun.xml.ws.transport.http.servlet.WSServletDelegate";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    assertTrue(JrMetroServletDelegate.class.isAssignableFrom(cl.loadClass(name)));
  }
}
