/*
 * Declares an abstract jrGetComponentNameSpaceConfigurationProviders method on the processed type,
 * so callers can reach the provider list that ReferenceContextImplCBP exposes from ivProviders.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ReferenceContextCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cc.addMethod(CtNewMethod.make("public java.util.List jrGetComponentNameSpaceConfigurationProviders();", cc));
  }
}
