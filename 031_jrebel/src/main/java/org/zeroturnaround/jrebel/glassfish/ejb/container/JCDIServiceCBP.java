/*
 * Adds to the processed type a bodiless, hence abstract, method that takes an EJB descriptor; an
 * implementing class must supply its body.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JCDIServiceCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the declaration name EjbDescriptor without its package.
    cp.importPackage("com.sun.enterprise.deployment.EjbDescriptor");
    ctClass.addMethod(CtNewMethod.make("public void jrRegisterNewEjbDescriptorWithWeld(EjbDescriptor ejb);", ctClass));
  }

}
