package org.zeroturnaround.jrebel.glassfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;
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
}
