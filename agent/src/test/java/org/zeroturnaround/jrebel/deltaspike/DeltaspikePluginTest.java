package org.zeroturnaround.jrebel.deltaspike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class DeltaspikePluginTest {

  private static final String SECURITY = "org.apache.deltaspike.security.impl.extension.";

  private final ClassLoader cl = new PatchingClassLoader(
      Agent.start(getClass().getClassLoader(), getClass().getClassLoader()),
      PatchingClassLoader.locationOf("org.apache.deltaspike.proxy.api.DeltaSpikeProxyFactory"),
      PatchingClassLoader.locationOf(SECURITY + "SecurityMetaDataStorage"));

  @Test
  public void proxyFactoryCanRegenerateProxies() throws Exception {
    Class<?> c = cl.loadClass("org.apache.deltaspike.proxy.api.DeltaSpikeProxyFactory");

    assertTrue(JrDeltaSpikeProxyFactory.class.isAssignableFrom(c));
    c.getDeclaredMethod("jrCreateProxyClass", Object.class, Class.class, Class.class);
  }

  @Test
  public void authorizerSeenAgainReplacesTheOneBoundToTheSameMethod() throws Exception {
    Object storage = newInstance(SECURITY + "SecurityMetaDataStorage");
    Method add = storage.getClass().getDeclaredMethod("addAuthorizer", cl.loadClass(SECURITY + "Authorizer"));
    add.setAccessible(true);
    Method authorizers = storage.getClass().getDeclaredMethod("getAuthorizers");
    authorizers.setAccessible(true);

    add.invoke(storage, authorizer());
    add.invoke(storage, authorizer());

    assertEquals(1, ((Collection<?>) authorizers.invoke(storage)).size());
  }

  private Object authorizer() throws Exception {
    final Method bound = getClass().getMethod("proxyFactoryCanRegenerateProxies");
    Object annotatedMethod = Proxy.newProxyInstance(cl, new Class<?>[] { cl.loadClass("javax.enterprise.inject.spi.AnnotatedMethod") },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            return "getJavaMember".equals(method.getName()) ? bound : Collections.emptyList();
          }
        });
    return newInstance(SECURITY + "Authorizer", bound.getAnnotation(Test.class), annotatedMethod);
  }

  private Object newInstance(String name, Object... args) throws Exception {
    Constructor<?> c = cl.loadClass(name).getDeclaredConstructors()[0];
    c.setAccessible(true);
    return c.newInstance(args);
  }
}
