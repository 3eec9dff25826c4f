package org.zeroturnaround.jrebel.mockito;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.javarebel.agent.AgentIntegration;
import org.zeroturnaround.javarebel.agent.PatchingClassLoader;

public class MockitoPluginTest {

  /** The inline mock maker's transformer gets the reload path and its visitor wrapper a setter. */
  @Test
  public void inlineGeneratorHandlesReloadedClasses() throws Exception {
    AgentIntegration integration = Agent.start(getClass().getClassLoader(), getClass().getClassLoader());
    String name = "org.mockito.internal.creation.bytebuddy.InlineBytecodeGenerator";
    PatchingClassLoader cl = new PatchingClassLoader(integration, PatchingClassLoader.locationOf(name));
    // the class links only against Mockito's dispatcher that its agent injects at run time
    byte[] patched = cl.patchedBytes(name);
    assertNotNull(new ClassPool(true).makeClass(new ByteArrayInputStream(patched)).getDeclaredField("jrLogger"));
    assertTrue(JrParameterWritingVisitorWrapper.class.isAssignableFrom(cl.loadClass(name + "$ParameterWritingVisitorWrapper")));
  }

  /** A generated name maps back to the mocked class of the same name and class loader only. */
  @Test
  public void findsOriginallyMockedClass() {
    List<Class<?>> mocked = Collections.<Class<?>>singletonList(MockitoPluginTest.class);
    List<Class<?>> none = Collections.emptyList();
    ClassLoader loader = MockitoPluginTest.class.getClassLoader();
    String generated = "org/zeroturnaround/jrebel/mockito/MockitoPluginTest$$MockitoMock$1";
    assertSame(MockitoPluginTest.class, MockHelperUtil.findOriginallyMockedClass(loader, generated, none, mocked));
    assertNull(MockHelperUtil.findOriginallyMockedClass(loader.getParent(), generated, mocked, none));
    assertNull(MockHelperUtil.findOriginallyMockedClass(loader, "org/zeroturnaround/jrebel/mockito/MockitoPluginTest", mocked, none));
  }
}
