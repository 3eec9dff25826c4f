package org.zeroturnaround.jrebel.ebean;

import static org.junit.Assert.assertEquals;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class EbeanPluginTest {

  @Test
  public void ebeanAgentHandsItsTransformerToThisAgent() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "io.ebean.enhance.Transformer";
    ClassLoader app = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    final List<String> calls = new ArrayList<String>();
    Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(app, new Class<?>[] { Instrumentation.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            calls.add(method.getName());
            return null;
          }
        });

    app.loadClass(name).getMethod("premain", String.class, Instrumentation.class).invoke(null, null, inst);

    // the transformer went to this agent's processors instead
    assertEquals(new ArrayList<String>(), calls);
  }
}
