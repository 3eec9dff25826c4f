package org.zeroturnaround.jrebel.grails4.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Spring Boot devtools restarts the application on class changes unless it sees a reloading agent;
 * it looks for the agent's classes through the application's class loader, which may not see
 * them. The agent is running, so AgentReloader.isActive() says so.
 */
public class AgentReloaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("isActive", new CtClass[0]).setBody("{ return true; }");
  }
}
