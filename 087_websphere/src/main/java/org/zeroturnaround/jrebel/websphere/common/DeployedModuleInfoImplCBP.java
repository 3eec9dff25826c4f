package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes Liberty's deployed module info a {@link JrDeployedModuleInfoImpl}, so DeployedAppInfoBaseCBP
 * can reach the module info of each deployed module.
 */
public class DeployedModuleInfoImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrDeployedModuleInfoImpl.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public Object jrGetModuleInfo() {  return getModuleInfo();}", ctClass));
  }
}
