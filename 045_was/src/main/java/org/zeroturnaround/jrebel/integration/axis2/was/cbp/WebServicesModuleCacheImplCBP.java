/*
 * Patches a web services module cache so that exists(boolean) returns false for as long as
 * Axis2WasReloader reports that a reload is in progress. When the class is an interface nothing is
 * changed. A missing method is logged and the class is left as it was.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.Axis2WasReloader;

public class WebServicesModuleCacheImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Makes exists() report false while reloading, so the cached entries are
   * always treated as absent during a reload.
   */
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // An interface has no method bodies to insert code into.
    if (Modifier.isInterface(ctClass.getModifiers())) {
      return;
    }
    try {
      // Selects the exists overload whose only parameter is a primitive boolean.
      CtMethod method = ctClass.getDeclaredMethod("exists", classPool.get(new String[] {boolean.class.getName()}));
      method.insertBefore("if (" + Axis2WasReloader.class.getName() + ".isReloading()) {" +
          "  return false;" + "}");
    } catch (NotFoundException ex) {
      // Logging at info instead of rethrowing lets the class load unpatched, with its cache checks
      // behaving as before.
      LoggerFactory.getLogger("WebSphere-Axis2").info("Unable to disable cache at " + ctClass.getName());
    }
  }
}
