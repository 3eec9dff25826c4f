package org.zeroturnaround.jrebel.picketlink;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.inject.spi.AfterBeanDiscovery;
import javax.enterprise.inject.spi.BeanManager;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class PicketlinkPluginTest {

  static final String EXTENSION = "org.picketlink.extension.PicketLinkExtension";

  /** The identity bean is installed once, however often the container event comes. */
  @Test
  public void identityBeanInstalledOnce() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    Class<?> c = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(EXTENSION)).loadClass(EXTENSION);
    final List<Object> added = new ArrayList<Object>();
    Object abd = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AfterBeanDiscovery.class }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("addBean"))
          added.add(args[0]);
        return null;
      }
    });
    Object bm = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BeanManager.class }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        return null;
      }
    });
    Object extension = c.newInstance();
    Method install = c.getDeclaredMethod("installIdentityBean", AfterBeanDiscovery.class, BeanManager.class);
    install.setAccessible(true);
    install.invoke(extension, abd, bm);
    install.invoke(extension, abd, bm);
    assertEquals(1, added.size());
  }
}
