package org.zeroturnaround.jrebel.websphere.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the servlet wrapper a {@link RebelServletWrapper}, so a web app moving the wrapper to a new
 * mapping can drop the cached wrappers made for the old one.
 */
public class ServletWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(RebelServletWrapper.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void jrInvalidateCacheWrappers() {  invalidateCacheWrappers();}", ctClass));
  }
}
