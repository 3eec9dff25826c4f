package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrModuleInfo;

/**
 * Makes ModuleInfo (and so ApplicationInfo) a JrModuleInfo, so ApplicationLifecycleCBP can read
 * the application descriptor from its metadata.
 */
public class ModuleInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrModuleInfo.class.getName()));
  }
}
