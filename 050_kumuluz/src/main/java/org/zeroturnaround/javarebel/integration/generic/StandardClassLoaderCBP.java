package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches a class loader so that its class lookup asks the agent first; a subclass says where in
 * its loader. The inserted code may name the SDK's classes (org.zeroturnaround.javarebel) by their
 * short names.
 */
public abstract class StandardClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    patchFindClass(cp, ctClass);
  }

  protected abstract void patchFindClass(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException;
}
