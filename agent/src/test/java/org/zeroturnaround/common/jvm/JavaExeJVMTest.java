package org.zeroturnaround.common.jvm;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.client.JRebelTest;

/**
 * A java executable's properties, read by running it: its system properties through the launching
 * support jar that the agent jar carries, its version from its "-version" banner.
 */
public class JavaExeJVMTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void systemPropertiesAndVersionOfThisJava() throws Exception {
    JavaExeJVM jvm = new JavaExeJVM(JRebelTest.JAVA, tmp.getRoot());
    assertEquals(System.getProperty("java.version"), jvm.evaluateSystemProperty("java.version"));
    assertEquals(System.getProperty("java.version"), jvm.getJavaVersion());
    assertFalse(jvm.needsRebelBootstrap());
  }
}
