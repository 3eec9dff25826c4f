/*
 * Gates the reloader on PrettyReloadHelper: the instrumented method returns at once unless a
 * monitored file has changed, so the reloader's own work runs only after a change.
 */
package org.zeroturnaround.jrebel.prettyfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.prettyfaces.PrettyReloadHelper;

public class PrettyConfigReloaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool ctPool, ClassLoader ctLoader, CtClass ctClass) throws Exception {
    ctPool.importPackage(PrettyReloadHelper.class.getName());

    CtMethod m;
    // Prefers reloadIfNecessary and falls back to onNewRequest; if neither is declared, the second
    // NotFoundException propagates out of process.
    try {
      m = ctClass.getDeclaredMethod("reloadIfNecessary");
    } catch (NotFoundException e) {
      m = ctClass.getDeclaredMethod("onNewRequest");
    }

    m.insertBefore(
        "if (!PrettyReloadHelper.needsReload()) return;"
    );
  }
}
