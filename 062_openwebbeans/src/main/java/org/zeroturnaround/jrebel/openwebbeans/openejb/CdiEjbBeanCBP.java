/*
 * Adds to the processed class a public isCdiBean method that always returns true, so any code
 * calling it treats every instance as a CDI bean.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CdiEjbBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make("public boolean isCdiBean() {"
        + "  return true;"
        + "}", ctClass));
  }

}
