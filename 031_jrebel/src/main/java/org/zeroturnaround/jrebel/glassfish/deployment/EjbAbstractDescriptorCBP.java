/*
 * Makes the remoteBusinessClassNames and localBusinessClassNames fields of the descriptor public,
 * so code outside the class can access them directly.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EjbAbstractDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JavassistUtil.makeFieldPublic(ctClass, "remoteBusinessClassNames");
    JavassistUtil.makeFieldPublic(ctClass, "localBusinessClassNames");
  }

}
