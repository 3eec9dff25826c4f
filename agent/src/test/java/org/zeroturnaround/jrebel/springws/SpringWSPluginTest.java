package org.zeroturnaround.jrebel.springws;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class SpringWSPluginTest {

  @Test
  public void dispatcherAndMappingsReinitializeAfterReload() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("org.springframework.ws.server.MessageDispatcher"));
    assertTrue(ClassEventListener.class.isAssignableFrom(cl.loadClass("org.springframework.ws.server.MessageDispatcher")));
    Class<?> mapping = cl.loadClass("org.springframework.ws.server.endpoint.mapping.AbstractAnnotationMethodEndpointMapping");
    assertTrue(JrReinitialize.class.isAssignableFrom(mapping));
    assertTrue(mapping.getMethod("jrReinitialize").getDeclaringClass() == mapping.getSuperclass());
  }
}
