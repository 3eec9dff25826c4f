package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * OpenEjbReloader gives each module a new class loader before it configures the application
 * again. Where Module has no setClassLoader, this adds it.
 */
public class ModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "setClassLoader") || !JavassistUtil.hasDeclaredField(ctClass, "classLoader")) {
      return;
    }
    JavassistUtil.removeFinalModifer(ctClass, "classLoader");
    ctClass.addMethod(CtNewMethod.make(""
        + "public void setClassLoader(ClassLoader classLoader) {"
        + "  this.classLoader = classLoader;"
        + "}", ctClass));
  }
}
