package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Short forms of the edits that class processors make most often.
 */
public class CBPs {

  public static DirectProcessor process(ClassPool cp, CtClass ctClass) {
    return new DirectProcessor(cp, ctClass);
  }

  /** @return an editor that replaces each call of the named method with the code. */
  public static ExprEditor replaceMethodCall(String methodName, String replacement) {
    return new JavassistUtil.MethodCallReplaceEditor(methodName, replacement);
  }

  /** Starts a processor that makes the class implement the interface. */
  public static Implementor implement(Class<?> iface) {
    return new Implementor(iface);
  }

  /** Makes the class it processes implement an interface, with the methods given. */
  public static class Implementor extends JavassistClassBytecodeProcessor {
    private final Class<?> iface;
    private final java.util.List<String> methods = new java.util.ArrayList<String>();

    Implementor(Class<?> iface) {
      this.iface = iface;
    }

    public Implementor withMethod(String src) {
      methods.add(src);
      return this;
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      ctClass.addInterface(cp.get(iface.getName()));
      for (String src : methods)
        ctClass.addMethod(CtNewMethod.make(src, ctClass));
    }
  }

  /** Edits one class; each call returns the processor so edits chain. */
  public static class DirectProcessor {
    private final ClassPool cp;
    private final CtClass ctClass;
    private boolean skip;

    DirectProcessor(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    /** The edits that follow are skipped where the class declares no method of the name. */
    public DirectProcessor skipIfNoMethod(String methodName) {
      skip |= !JavassistUtil.hasDeclaredMethod(ctClass, methodName);
      return this;
    }

    /** The edits that follow are skipped where the class declares no field of the name. */
    public DirectProcessor skipIfNoField(String fieldName) {
      skip |= !JavassistUtil.hasDeclaredField(ctClass, fieldName);
      return this;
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
      if (skip)
        return this;
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        if (c.callsSuper())
          c.insertAfter(src);
      }
      return this;
    }

    public DirectProcessor addMethod(String src) throws CannotCompileException {
      if (!skip)
        ctClass.addMethod(CtNewMethod.make(src, ctClass));
      return this;
    }

    public DirectProcessor addField(String src) throws CannotCompileException {
      if (!skip)
        ctClass.addField(CtField.make(src, ctClass));
      return this;
    }

    /** Adds a static field of the given name holding the agent's logger for the product. */
    public DirectProcessor addLoggerField(String fieldName, String product) throws CannotCompileException {
      return addField("private static final " + Logger.class.getName() + " " + fieldName + " = "
          + LoggerFactory.class.getName() + ".getLogger(\"" + product + "\");");
    }

    public DirectProcessor addInterface(Class<?> iface) throws NotFoundException {
      if (!skip)
        ctClass.addInterface(cp.get(iface.getName()));
      return this;
    }

    /** Inserts the code at the start of the first declared method of the name. */
    public DirectProcessor insertBefore(String methodName, String src) throws NotFoundException, CannotCompileException {
      if (!skip)
        ctClass.getDeclaredMethod(methodName).insertBefore(src);
      return this;
    }

    /** Inserts the code at the end of the static initializer, making one where there is none. */
    public DirectProcessor insertAfterClinit(String src) throws CannotCompileException {
      if (!skip)
        ctClass.makeClassInitializer().insertAfter(src);
      return this;
    }

    /** Edits the body of the first declared method of the name. */
    public DirectProcessor instrument(String methodName, ExprEditor editor) throws NotFoundException, CannotCompileException {
      if (!skip)
        ctClass.getDeclaredMethod(methodName).instrument(editor);
      return this;
    }

    /** Edits the bodies of all declared methods of the name. */
    public DirectProcessor instrumentAll(String methodName, ExprEditor editor) throws CannotCompileException {
      if (!skip) {
        for (CtMethod m : ctClass.getDeclaredMethods()) {
          if (m.getName().equals(methodName))
            m.instrument(editor);
        }
      }
      return this;
    }
  }
}
