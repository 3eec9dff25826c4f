package org.zeroturnaround.javarebel.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AgentIntegrationTest {

  /** Boot class processors run only for the JDK's loaders; a processor that fails leaves the bytes as they were. */
  @Test
  public void bootProcessorsOnlyForBootClasses() throws Exception {
    AgentIntegration integration = new AgentIntegration();
    integration.addBootClassProcessor("java.lang.Thread", new JavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) {
        throw new IllegalStateException("fails");
      }
    });
    InputStream in = ClassLoader.getSystemResourceAsStream("java/lang/Thread.class");
    byte[] bytes = in.readAllBytes();
    in.close();
    assertNull(integration.process(getClass().getClassLoader(), "java.lang.Thread", bytes));
    assertArrayEquals(bytes, integration.process(null, "java.lang.Thread", bytes));
  }
}
