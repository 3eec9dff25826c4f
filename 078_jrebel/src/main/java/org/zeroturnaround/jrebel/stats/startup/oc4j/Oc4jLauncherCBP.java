/*
 * Rewrites a launcher class's bytecode with Javassist so that
 * StartupIntegration.fireServerRunning() is called when its declared run method returns.
 */
package org.zeroturnaround.jrebel.stats.startup.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.StartupIntegration;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class Oc4jLauncherCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Notify once the launcher's run method has completed
    CtMethod run = ctClass.getDeclaredMethod("run");
    // Without the asFinally flag, insertAfter adds the call only on normal returns, so a run that
    // throws never fires it.
    run.insertAfter(StartupIntegration.class.getName() + ".fireServerRunning();");
  }
}
