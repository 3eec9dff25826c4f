/*
 * Adds JrManager to OpenWebBeans' DecoratorsManager so a restart can diff enabledDecorators.
 * jrMark copies the set into __old and empties it; once it is refilled, jrAdded and jrRemoved
 * compare against the copy by class name, and jrClear releases it. Both diffs need jrMark first,
 * since __old starts null.
 */
package org.zeroturnaround.jrebel.openwebbeans.was;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DecoratorsManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrManager.class.getName()));
    ctClass.addField(CtField.make("public Set __old = null;", ctClass));

    // The copy is taken before clear(), because HashSet copies the contents rather than holding
    // the live set.
    ctClass.addMethod(CtNewMethod.make("public void jrMark() { " +
        " __old = new HashSet(enabledDecorators); " +
        " enabledDecorators.clear();" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrClear() { " +
        " __old = null;" +
        "}", ctClass));

    // E.g. __old {A, B} and enabledDecorators {B, C} give jrAdded {C} and jrRemoved {A}; entries
    // must be Class objects.
    ctClass.addMethod(CtNewMethod.make("public Set jrAdded() { " +
        " Set changedClasses = new HashSet(); "+
        " Set tmp = new HashSet(enabledDecorators);" +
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
        " tmp.removeAll(enabledDecorators);" +
        " for (Iterator it = tmp.iterator(); it.hasNext();) { " +
        "   Class changedClassName = (Class) it.next(); " +
        "   changedClasses.add(changedClassName.getName()); " +
        " }" +
        " return changedClasses;" +
        "}", ctClass));
  }
}
