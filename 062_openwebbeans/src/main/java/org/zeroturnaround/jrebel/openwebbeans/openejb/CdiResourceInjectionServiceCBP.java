/*
 * Inserts a check at the start of injectJavaEEResources. While OpenEjbReloader.isReinjecting()
 * reports true, the method returns before its original body runs, so Java EE resources are not
 * injected a second time during reinjection.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CdiResourceInjectionServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(final ClassPool cp,
                      final ClassLoader cl,
                      final CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("injectJavaEEResources").insertBefore("{"
            + "  if (" + OpenEjbReloader.class.getName() + "#isReinjecting())"
            + "    return;"
            + "}");
  }
}
