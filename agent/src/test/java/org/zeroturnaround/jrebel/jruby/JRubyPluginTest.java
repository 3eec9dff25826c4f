package org.zeroturnaround.jrebel.jruby;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class JRubyPluginTest {

  /** The initializers of a Java class proxy listen to reloads and have the JavaClass re-install. */
  @Test
  public void javaClassProxiesFollowReloads() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf("org.jruby.RubyObject"));
    assertTrue(ClassEventListener.class.isAssignableFrom(cl.loadClass("org.jruby.javasupport.JavaClass$ClassInitializer")));
    assertTrue(ClassEventListener.class.isAssignableFrom(cl.loadClass("org.jruby.javasupport.JavaClass$InterfaceInitializer")));
    cl.loadClass("org.jruby.javasupport.JavaClass").getMethod("jrReinstall");
  }
}
