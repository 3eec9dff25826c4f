/*
 * Makes OSGiEJBModuleMetaDataImpl a RebelApplicationHolder by delegating getRebelApplication to
 * whatever its ivInitData field holds.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;

/**
 * Make OSGiEJBModuleMetaDataImpl implement RebelApplicationHolder.
 * The RebelApplication is taken from ivInitData when that is a RebelApplicationHolder.
 */
public class OSGiEJBModuleMetaDataImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the method source below name both types without package prefixes.
    cp.importPackage(RebelApplication.class.getName());
    cp.importPackage(RebelApplicationHolder.class.getName());
    ctClass.addInterface(cp.get(RebelApplicationHolder.class.getName()));
    // Null is returned when ivInitData is null or is not a RebelApplicationHolder, since
    // instanceof is false for null, so callers of getRebelApplication must handle null.
    ctClass.addMethod(CtMethod.make(
          "public RebelApplication getRebelApplication() { \n" +
          " if (ivInitData instanceof RebelApplicationHolder) { \n" +
          "   return ((RebelApplicationHolder) ivInitData).getRebelApplication(); \n" +
          " } \n" +
          " return null; \n" +
          "}",
    ctClass));
  }
}
