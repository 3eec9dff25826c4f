/*
 * Adds a getName method that returns the name of the object in the appInfo field, so callers can
 * read the application name from the patched class itself.
 */
package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WABInstallerWABDeployedAppInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtMethod.make("public String getName() {" +
      "  return appInfo.getName();" +
      "}", ctClass));
  }
}
