/*
 * Adds jrGetDisabled(Map), declared by JrSpecializationUtil, which gathers disabled classes and
 * leaves removeDisabledBeanAttributes itself untouched. It runs a copy named jrGetDisabledIntenal
 * that takes one extra Set parameter. In the copy, every removeAllDisabledClasses call adds its
 * second argument to that Set, and every findMissingAnnotatedType call is treated as true. Classes
 * without removeDisabledBeanAttributes are skipped.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SpecializationUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "removeDisabledBeanAttributes")) {
      return;
    }
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrSpecializationUtil.class.getName()));

    CtMethod orig = ctClass.getDeclaredMethod("removeDisabledBeanAttributes");
    CtMethod copy = CtNewMethod.copy(orig, "jrGetDisabledIntenal", ctClass, null);
    copy.addParameter(cp.get(Set.class.getName()));
    copy.addLocalVariable("__disabled", cp.get(Set.class.getName()));

    // The added Set is the last parameter, so its index equals the new parameter count. With three
    // original parameters, the count is four and the collector is $4.
    copy.insertBefore("__disabled = $" + copy.getParameterTypes().length + ";");

    copy.instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("findMissingAnnotatedType".equals(m.getMethodName())) {
              m.replace("$_ = true;");
            } else if ("removeAllDisabledClasses".equals(m.getMethodName())) {
              // The original call still runs and its result is kept, and only then is its second
              // argument copied into the collector.
              m.replace("$_ = $proceed($$);__disabled.addAll($2);");
            }
          }
        });
    ctClass.addMethod(copy);

    // Passes null and true for the copy's second and third parameters and returns a fresh HashSet.
    // An empty result therefore means no removeAllDisabledClasses call added anything.
    ctClass.addMethod(CtNewMethod.make(
        "public Set jrGetDisabled(Map beanAttributesPerBda) {" +
        "  Set disabled = new HashSet();" +
        "  jrGetDisabledIntenal(beanAttributesPerBda, null, true, disabled);" +
        "  return disabled;}", ctClass));
  }
}
