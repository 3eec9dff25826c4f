/*
 * Makes an injection target implement JrInjectionTarget by adding getAnnotation, which returns the
 * annotation type of the target's own injection binding.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This class makes WebSphere normally reinject fields on EJB reload.
 * 
 */
public class InjectionTargetCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Passing a full class name imports just that class, so the compiled source can name
    // JrInjectionTarget unqualified.
    cp.importPackage(JrInjectionTarget.class.getName());

    ctClass.addInterface(cp.get(JrInjectionTarget.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public Class getAnnotation() {" +
        "  return getInjectionBinding().getAnnotationType();" +
        "}", ctClass));
  }
}
