/*
 * Patches a class as it loads: if it declares isJavaContextChangeAllowed, that method first checks
 * EJBReloader and returns true while a reload is in progress, skipping its own checks.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class HelpersCBP  extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source name EJBReloader without its package.
    cp.importPackage(EJBReloader.class.getName());

    // Classes without the method are left unchanged; by name alone, getDeclaredMethod would throw
    // here or pick just one overload.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "isJavaContextChangeAllowed")) {
      ctClass.getDeclaredMethod("isJavaContextChangeAllowed").insertBefore(
          "{" +
          "  if (EJBReloader.isReloading()) {" +
          "    return true;" +
          "  }" +
          "}");
    }
  }

}
