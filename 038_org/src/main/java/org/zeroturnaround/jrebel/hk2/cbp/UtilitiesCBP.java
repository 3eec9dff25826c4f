/*
 * Adds reload-time cache clearing to the HK2 Utilities class, but only when it declares
 * fieldCache; otherwise the class is left as it is. The class becomes Runnable, and its run method
 * clears four caches while holding lock. A static instance is registered as a before-reload check
 * during static initialization, so stale cached reflection data is dropped before classes reload.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class UtilitiesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jvnet.hk2.internal");
    cp.importPackage("org.zeroturnaround.javarebel");
    if (JavassistUtil.hasDeclaredField(ctClass, "fieldCache")) {

      clearCacheOnClassReload(cp, ctClass);
    }
  }

  private void clearCacheOnClassReload(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {

    ctClass.addInterface(cp.get(Runnable.class.getName()));
    // Only fieldCache is checked beforehand, but this source also needs fields named lock,
    // methodKeyCache, postConstructCache and preDestroyCache.
    ctClass.addMethod(CtMethod.make("public void run() {"
        + "  synchronized (lock) {" + "    methodKeyCache.clear();" + "    fieldCache.clear();"
        + "    postConstructCache.clear();"
        + "    preDestroyCache.clear();"
        + "  }" + "}", ctClass));

    // a static instance registered as a before-reload check clears the caches
    ctClass.addField(CtField
        .make("private static final Utilities cel = new Utilities();", ctClass));
    // The static field initializer runs earlier in the static initializer than this appended call,
    // so cel is already set when it is registered.
    CBPs.process(cp, ctClass).insertAfterClinit("ReloaderFactory.getInstance().addBeforeReloadCheck(cel);");
  }
}
