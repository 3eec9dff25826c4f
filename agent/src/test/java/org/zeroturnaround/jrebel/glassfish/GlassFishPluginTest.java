package org.zeroturnaround.jrebel.glassfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
import org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrDeploymentContext;

public class GlassFishPluginTest {

  /** The EJB container swaps its invocation map for a proxy subclass of MethodMap, final in GlassFish. */
  @Test
  public void methodMapCanBeProxied() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "com.sun.ejb.containers.util.MethodMap";
    Class<?> methodMap = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name)).loadClass(name);

    assertFalse(Modifier.isFinal(methodMap.getModifiers()));
    assertFalse(Modifier.isFinal(methodMap.getDeclaredMethod("clear").getModifiers()));
    ProxyFactory factory = new ProxyFactory();
    factory.setSuperclass(methodMap);
    assertTrue(methodMap.isAssignableFrom(factory.createClass()));
  }

  /**
   * GlassFish's deployment context gets the members by which a reload refreshes it (a clean-up that
   * its metadata reads call); checked on the patched bytes, as the class needs GlassFish's kernel to load.
   */
  @Test
  public void deploymentContextIsPatched() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.glassfish.deployment.common.DeploymentContextImpl";
    URL jar = ResourceUtils.extractJarFileURL(getClass().getClassLoader().getResource(name.replace('.', '/') + ".class"));
    byte[] bytes = new PatchingClassLoader(integration, jar).patchedBytes(name);
    CtClass patched = new ClassPool().makeClass(new ByteArrayInputStream(bytes));

    assertTrue(Arrays.asList(patched.getClassFile().getInterfaces()).contains(JrDeploymentContext.class.getName()));
    assertEquals("()V", patched.getDeclaredMethod("jrCleanup").getSignature());
  }

  /**
   * The serializable bean generator's reload listener holds the application's loader: bound to the
   * bean class, it is called while that loader lives and doesn't keep it from being collected.
   */
  @Test
  public void boundListenerLivesAsLongAsItsLoader() throws Exception {
    Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    URLClassLoader loader = new URLClassLoader(new URL[] { PatchingClassLoader.locationOf(Test.class.getName()) }, null);
    Class<?> bean = loader.loadClass(Test.class.getName());
    List<ClassLoader> calls = new ArrayList<ClassLoader>();
    ClassEventListener registered = ClassLoaderLocalUtil.bind(listenerHolding(loader, calls), bean);
    ReloaderFactory.getInstance().addHierarchyReloadListener(bean, registered);
    WeakReference<ClassLoader> ref = new WeakReference<ClassLoader>(loader);

    System.gc();
    registered.onClassEvent(ClassEventListener.EVENT_RELOADED, bean);
    assertEquals(Arrays.asList(loader), calls);
    loader = null;
    bean = null;
    calls.clear();
    for (int i = 0; i < 50 && ref.get() != null; i++) {
      System.gc();
      Thread.sleep(10);
    }
    assertNull(ref.get());
  }

  private static ClassEventListener listenerHolding(final ClassLoader loader, final List<ClassLoader> calls) {
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        calls.add(loader);
      }

      public int priority() {
        return PRIORITY_DEFAULT;
      }
    };
  }
}
