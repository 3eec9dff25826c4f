package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;

/**
 * Short forms of the edits that class processors make most often.
 */
public class CBPs {

  public static DirectProcessor process(ClassPool cp, CtClass ctClass) {
    return new DirectProcessor(cp, ctClass);
  }

  /** Edits one class; each call returns the processor so edits chain. */
  public static class DirectProcessor {
    private final ClassPool cp;
    private final CtClass ctClass;

    DirectProcessor(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    public DirectProcessor importPackage(String packageName) {
      cp.importPackage(packageName);
      return this;
    }

    public DirectProcessor importClass(Class<?> klass) {
      cp.importPackage(klass.getName());
      return this;
    }

    /**
     * Inserts the code at the end of each constructor that doesn't delegate to this(...), so it
     * runs once for each new instance.
     */
    public DirectProcessor insertAfterLeafCtors(String src) throws CannotCompileException {
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        if (c.callsSuper())
          c.insertAfter(src);
      }
      return this;
    }

    public DirectProcessor addMethod(String src) throws CannotCompileException {
      ctClass.addMethod(CtNewMethod.make(src, ctClass));
      return this;
    }
  }
}
