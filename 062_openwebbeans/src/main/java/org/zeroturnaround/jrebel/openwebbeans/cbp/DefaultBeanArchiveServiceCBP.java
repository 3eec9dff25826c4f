/*
 * Makes a bean archive service class implement JrBeanArchiveService by adding jrReset, which
 * empties its beanArchiveInformations collection. The class must have that field for the added
 * method to compile.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultBeanArchiveServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    ctClass.addInterface(cp.get(JrBeanArchiveService.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void jrReset() {  beanArchiveInformations.clear();}", ctClass));

  }
}
