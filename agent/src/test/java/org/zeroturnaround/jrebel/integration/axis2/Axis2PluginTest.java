package org.zeroturnaround.jrebel.integration.axis2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrAxisConfiguration;

public class Axis2PluginTest {

  /** The patched AxisConfiguration forgets what was deployed on jrCleanup, so a reload can deploy it again. */
  @Test
  public void axisConfigurationIsCleanedForRedeploy() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.apache.axis2.engine.AxisConfiguration";
    ClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    Class<?> confClass = cl.loadClass(name);
    Object conf = confClass.getConstructor().newInstance();
    Class<?> mr = cl.loadClass("org.apache.axis2.engine.MessageReceiver");
    Object receiver = Proxy.newProxyInstance(cl, new Class<?>[] { mr }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return null;
      }
    });
    confClass.getMethod("addMessageReceiver", String.class, mr).invoke(conf, "urn:test", receiver);
    Method get = confClass.getMethod("getMessageReceiver", String.class);
    assertNotNull(get.invoke(conf, "urn:test"));

    ((JrAxisConfiguration) conf).jrCleanup();
    assertNull(get.invoke(conf, "urn:test"));
  }
}
