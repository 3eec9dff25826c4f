/*
 * Adds a static isClassAssignable(Class, Class) when the class lacks one, delegating to
 * isClassAssignableFrom with the same argument order.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Checks by name only, so any existing isClassAssignable overload leaves the class untouched.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "isClassAssignable")) {
      ctClass.addMethod(CtNewMethod.make("public static boolean isClassAssignable(Class lhs, Class rhs) {"
          + "  return isClassAssignableFrom(lhs, rhs);}", ctClass));
    }
  }

}
