package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Gives InjectionTargetImpl a public __getConstructor(), which AbstractContextCBP's
 * shouldRefreshState compares between the old and the new injection target of a bean.
 */
public class InjectionTargetImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("javax.enterprise.inject.spi");

    ctClass.addMethod(CtNewMethod.make(""
        + "public Constructor __getConstructor() {"
        + "  AnnotatedConstructor c = getConstructor();"
        + "  return c == null ? null : c.getJavaMember();"
        + "}", ctClass));
  }
}
