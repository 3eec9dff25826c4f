/*
 * Adds two hooks. After mergeBeansXml returns, its result is registered through JrBeans.register
 * with the method's second argument. After getWebDescriptors returns, its first argument and
 * result are passed to OpenWebBeansReloader.remapRebelFiles. Neither hook runs when its method
 * throws.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansReloader;

public class FinderFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("mergeBeansXml").insertAfter("((" + JrBeans.class.getName() + ")$_).register($2);");
    ctClass.getDeclaredMethod("getWebDescriptors").insertAfter(OpenWebBeansReloader.class.getName() + ".remapRebelFiles($1, $_);");
  }

}
