package org.zeroturnaround.jrebel.openwebbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.enterprise.inject.spi.Bean;

import org.apache.openejb.jee.Beans;
import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAnnotatedElementFactory;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrBeanManagerImpl;
import org.zeroturnaround.jrebel.openwebbeans.openejb.JrBeansInfo;

public class OpenWebBeansPluginTest {

  public static class Foo {
  }

  /** A new instance of the named class, loaded from its jar through the plug-in's processors. */
  private static Object patched(String name) throws Exception {
    AgentIntegration integration = Agent.start(OpenWebBeansPluginTest.class.getClassLoader(), OpenWebBeansPluginTest.class.getClassLoader());
    return new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name)).loadClass(name).getConstructor().newInstance();
  }

  private static Object patchedContext() throws Exception {
    return patched("org.apache.webbeans.config.WebBeansContext");
  }

  private static Object get(Object target, String getter) throws Exception {
    return target.getClass().getMethod(getter).invoke(target);
  }

  private static Object field(Object target, String name) throws Exception {
    return target.getClass().getField(name).get(target);
  }

  @Test
  public void beanManagerIndexesAddedBeansByClassName() throws Exception {
    Object beanManager = get(patchedContext(), "getBeanManagerImpl");
    Bean<?> bean = (Bean<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Bean.class },
        (proxy, m, args) -> m.getName().equals("getBeanClass") ? Foo.class : m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 1 : m.getReturnType() == boolean.class ? false : null);
    beanManager.getClass().getMethod("addBean", Bean.class).invoke(beanManager, bean);

    assertEquals(Collections.singleton(bean), ((JrBeanManagerImpl) beanManager).getChangedBeans(Collections.singleton(Foo.class.getName())));
  }

  @Test
  public void annotatedTypeIsBuiltAgainAfterReset() throws Exception {
    Object factory = get(patchedContext(), "getAnnotatedElementFactory");
    Method newAnnotatedType = factory.getClass().getMethod("newAnnotatedType", Class.class);
    Object type = newAnnotatedType.invoke(factory, Foo.class);
    assertSame(type, newAnnotatedType.invoke(factory, Foo.class));

    ((JrAnnotatedElementFactory) factory).reset(Foo.class);

    assertNotSame(type, newAnnotatedType.invoke(factory, Foo.class));
  }

  @SuppressWarnings("unchecked")
  @Test
  public void rescannedBeansInfoReportsOnlyTheNewManagedClasses() throws Exception {
    Object info = patched("org.apache.openejb.assembler.classic.BeansInfo");
    Object bda = info.getClass().getClassLoader().loadClass(info.getClass().getName() + "$BDAInfo").getConstructor().newInstance();
    URI uri = new URI("file:/app/WEB-INF/classes/");
    bda.getClass().getField("uri").set(bda, uri);
    ((Collection<String>) field(bda, "managedClasses")).add("a.Old");
    ((List<Object>) field(info, "bdas")).add(bda);
    Beans beans = new Beans();
    beans.getManagedClasses().put(uri.toURL(), Arrays.asList("a.Old", "a.New"));

    assertEquals(Collections.singleton("a.New"), ((JrBeansInfo) info).jrUpdateManagedClasses(beans));
    assertEquals(2, ((Collection<?>) field(bda, "managedClasses")).size());
  }
}
