/*
 * Wraps addApplication so RebelClassLoaderContext holds the web module's class loader for the
 * duration of the call. Classes without that method are left untouched.
 */
package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m;
    try {
      m = ctClass.getDeclaredMethod("addApplication");
    } catch(NotFoundException e) {
      return;
    }
    m.insertBefore("" + RebelClassLoaderContext.class.getName() + ".setClassLoader(webModule.getClassLoader());");
    // Passing true makes the reset run as a finally block, so the class loader is cleared even if
    // addApplication throws.
    m.insertAfter("" + RebelClassLoaderContext.class.getName() + ".setClassLoader(null);", true);
  }
}
