/*
 * Adds JrManager to OpenWebBeans' AlternativesManager so a restart can diff its alternatives.
 * jrMark snapshots the set into __old and calls clear(); after the set is refilled, jrAdded and
 * jrRemoved compare it with the snapshot, and jrClear drops it. __old starts null, so jrMark must
 * come before either diff.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AlternativesManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrManager.class.getName()));
    ctClass.addField(CtField.make("public Set __old = null;", ctClass));

    // Without an alternatives field, configuredAlternatives is used; the chosen name is spliced
    // into each generated body, so it must compile against the class.
    String alternatives = "alternatives";
    if (!JavassistUtil.hasDeclaredField(ctClass, alternatives)) {
      alternatives = "configuredAlternatives";
    }

    ctClass.addMethod(CtNewMethod.make("public void jrMark() { " +
        " __old = new HashSet(" + alternatives + "); " +
        " clear();" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrClear() { " +
        " __old = null;" +
        "}", ctClass));

    // Entries are cast to Class and reported by getName(); e.g. __old {A, B} and now {B, C} give
    // added {C} and removed {A}.
    ctClass.addMethod(CtNewMethod.make("public Set jrAdded() { " +
        " Set changedClasses = new HashSet(); "+
        " Set tmp = new HashSet(" + alternatives + ");" +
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
        " tmp.removeAll(" + alternatives + ");" +
        " for (Iterator it = tmp.iterator(); it.hasNext();) { " +
        "   Class changedClassName = (Class) it.next(); " +
        "   changedClasses.add(changedClassName.getName()); " +
        " }" +
        " return changedClasses;" +
        "}", ctClass));
  }
}
