package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;

/**
 * Lets the reloaded EJB application change its Exousia policy configuration while it is in
 * service: during a reload the open-state assertion passes.
 */
public class SimplePolicyConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod assertOpen = JavassistUtil.getDeclaredMethod(ctClass, "assertStateIsOpen");
    // A version without the assertion is left unchanged.
    if (assertOpen != null) {
      assertOpen.insertBefore("if (" + GlassFishReloader.class.getName() + ".isReloading()) return;");
    }
  }
}
