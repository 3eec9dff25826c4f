package org.zeroturnaround.javarebel.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.http.HttpServletRequestWrapper;

/** Which of the agent's classes a class loader gets its own copy of. */
public class AgentMiscIntegrationTest {

  /**
   * The package and the agent's classes it names are defined in the loader; the SDK (with the
   * request wrappers its RebelHttpServletRequest takes), the agent core and the bundled libraries
   * stay shared. A loader that doesn't see the agent's SDK gets nothing.
   */
  @Test
  public void localPackagesTakeWhatTheyNameButTheSharedCore() throws Exception {
    ClassLoader child = new URLClassLoader(new URL[0], getClass().getClassLoader());
    assertTrue(new AgentMiscIntegration().addIntoLocalPackages(child, "org/zeroturnaround/javarebel/integration/servlet"));
    for (String local : new String[] { "org.zeroturnaround.javarebel.integration.servlet.RequestIntegrationHook",
        "org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor" })
      assertSame(local, child, child.loadClass(local).getClassLoader());
    for (Class<?> shared : new Class<?>[] { RequestIntegrationFactory.class, RebelHttpServletRequest.class, HttpServletRequestWrapper.class,
        AgentRequestIntegration.class, ClassPool.class })
      assertSame(shared, child.loadClass(shared.getName()));

    assertFalse(new AgentMiscIntegration().addIntoLocalPackages(new URLClassLoader(new URL[0], null), "org/zeroturnaround/javarebel/integration/servlet"));
  }
}
