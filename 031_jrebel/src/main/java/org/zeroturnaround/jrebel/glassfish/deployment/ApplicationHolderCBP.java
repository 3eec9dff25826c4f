/*
 * Makes the holder class implement JrApplicationHolder, exposing its app field through
 * getJrApplication as a JrApplication. The cast throws ClassCastException if app holds a non-null
 * object that does not implement that interface.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplicationHolder;

public class ApplicationHolderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrApplicationHolder.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public " + JrApplication.class.getName() + " getJrApplication() {"
      + "  return (" + JrApplication.class.getName() + ") app;"
      + "}", ctClass));
  }
}
