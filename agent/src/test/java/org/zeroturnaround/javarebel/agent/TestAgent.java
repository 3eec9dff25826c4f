package org.zeroturnaround.javarebel.agent;

import java.lang.instrument.Instrumentation;

/**
 * The tests' premain (the test build packs it into target/test-agent.jar): does what
 * {@link Agent#premain} does once a licence is acquired, so that child JVMs and servers run the
 * agent as its users do, behind the licence check.
 */
public class TestAgent {

  public static void premain(String args, Instrumentation inst) {
    Agent.licensed(inst);
  }
}
