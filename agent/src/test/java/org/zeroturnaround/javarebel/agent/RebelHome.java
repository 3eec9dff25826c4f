package org.zeroturnaround.javarebel.agent;

import org.junit.rules.TemporaryFolder;

/**
 * Test helper: a temporary folder that stands as the agent's home folder (rebel.base) while the
 * test (a Rule) or the test class (a ClassRule) runs.
 */
public class RebelHome extends TemporaryFolder {

  protected void before() throws Throwable {
    super.before();
    System.setProperty("rebel.base", getRoot().getPath());
  }

  protected void after() {
    System.clearProperty("rebel.base");
    super.after();
  }
}
