/*
 * Adds JrManager to OpenWebBeans' InterceptorsManager so a restart can diff its interceptor set.
 * jrMark snapshots the set into __old and clears it; after refilling, jrAdded and jrRemoved
 * compare by class name, and jrClear drops the snapshot. __old starts null, so jrMark must run
 * first.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InterceptorsManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrManager.class.getName()));
    ctClass.addField(CtField.make("public Set __old = null;", ctClass));

    // With an enabledInterceptors field, only that set is cleared; without it,
    // configuredInterceptorClasses is read and the manager's own clear() runs instead. Both
    // strings are spliced into generated source.
    String interceptors = "enabledInterceptors";
    String clear = "enabledInterceptors.clear()";
    if (!JavassistUtil.hasDeclaredField(ctClass, interceptors)) {
      interceptors = "configuredInterceptorClasses";
      clear = "clear()";
    }

    ctClass.addMethod(CtNewMethod.make("public void jrMark() { " +
        " __old = new HashSet(" + interceptors + "); " +
        " " + clear + ";" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrClear() { " +
        " __old = null;" +
        "}", ctClass));

    // E.g. __old {A, B} and current {B, C} give jrAdded {C} and jrRemoved {A}; entries must be
    // Class objects.
    ctClass.addMethod(CtNewMethod.make("public Set jrAdded() { " +
        " Set changedClasses = new HashSet(); "+
        " Set tmp = new HashSet(" + interceptors + ");" +
        " tmp.removeAll(__old);" +
        " for (Iterator it = tmp.iterator(); it.hasNext();) { " +
        "   Class changedClassName = (Class) it.next(); " +
        "   changedClasses.add(changedClassName.getName()); " +
        " }" +
        " return changedClasses;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Set jrRemoved() { " +
        " Set changedClasses = new HashSet(); "+
        " Set tmp = new HashSet(__old);" +
        " tmp.removeAll(" + interceptors + ");" +
        " for (Iterator it = tmp.iterator(); it.hasNext();) { " +
        "   Class changedClassName = (Class) it.next(); " +
        "   changedClasses.add(changedClassName.getName()); " +
        " }" +
        " return changedClasses;" +
        "}", ctClass));
  }
}
