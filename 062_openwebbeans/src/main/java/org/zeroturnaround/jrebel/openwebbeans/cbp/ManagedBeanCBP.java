package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * OpenWebBeans before 1.2 keeps the constructor on ManagedBean. The bean's reset() keeps the
 * constructor it had (retainOldConstructorReference), and AbstractContextCBP compares it with the
 * new one (getOldConstructorReference) to tell whether the instance must be created again.
 */
public class ManagedBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Later versions keep the constructor in InjectionTargetImpl, see InjectionTargetImplCBP.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getConstructor")) {
      return;
    }
    cp.importPackage("java.lang.reflect");

    ctClass.addField(CtField.make("private volatile Constructor __oldConstructor;", ctClass));
    ctClass.addMethod(CtNewMethod.make(""
        + "public void retainOldConstructorReference() {"
        + "  __oldConstructor = getConstructor();"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(""
        + "public Constructor getOldConstructorReference() {"
        + "  return __oldConstructor;"
        + "}", ctClass));
  }
}
