/*
 * After addWebContext returns normally, registers the added web context with OpenEjbReloader under
 * its application context id and its own id. Nothing is registered if the method throws.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CoreContainerSystemCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(final ClassPool classPool,
                      final ClassLoader classLoader,
                      final CtClass ctClass) throws Exception {

    // Importing the class lets the inserted snippet use its simple name.
    classPool.importPackage(OpenEjbReloader.class.getName());

    CtMethod m = ctClass.getDeclaredMethod("addWebContext");

    m.insertAfter("OpenEjbReloader.registerWebContext($1.getAppContext().getId(), $1.getId(), $1);");
  }

}
