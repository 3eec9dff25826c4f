/*
 * Rewrites a loaded class so it becomes public and none of its declared methods keeps final or any
 * flag outside a fixed whitelist.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the class public and strips its methods of every modifier
 * except the access, static and synchronized ones (e.g. final).
 */
public class UnfinalCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The mask is 1|2|4|8|32 = 47. A public final method (1|16 = 17) becomes 17 & 47 = 1, plain
   * public.
   */
  private static final int ALLOWED_METHOD_MODIFIERS =
      java.lang.reflect.Modifier.PROTECTED |
      java.lang.reflect.Modifier.PUBLIC |
      java.lang.reflect.Modifier.PRIVATE |
      java.lang.reflect.Modifier.STATIC |
      java.lang.reflect.Modifier.SYNCHRONIZED;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Replaces the class flags outright instead of adding PUBLIC, so final and every other class
    // modifier is cleared.
    ctClass.setModifiers(java.lang.reflect.Modifier.PUBLIC);
    CtMethod[] ms = ctClass.getDeclaredMethods();
    for (int i = 0; i < ms.length; i++) {
      CtMethod m = ms[i];
      m.setModifiers(m.getModifiers() & ALLOWED_METHOD_MODIFIERS);
    }
  }
}
