/*
 * Hooks the bootstrap, init and event methods of a metrics service so that
 * JrJarFileUtils.closeCachedJarFiles runs once, either at the end of bootstrap or at the
 * SERVER_READY event. A per-instance AtomicBoolean decides which of the two does it. When init
 * finds the service enabled, it sets JrJarFileUtils.cleanupDelegated, and CleanupPostBootCBP uses
 * that flag to suppress its own close call.
 */
package org.zeroturnaround.jrebel.glassfish.fixes;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.util.JrJarFileUtils;

public class MetricsServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // If either method is missing, the class is returned unchanged before any field or code is
    // added.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "bootstrap") || !JavassistUtil.hasDeclaredMethod(ctClass, "event")) {
      return;
    }

    cp.importPackage(AtomicBoolean.class.getName());
    cp.importPackage(JrJarFileUtils.class.getName());
    cp.importPackage("org.glassfish.api.event.EventTypes");

    // The flag is true from the start of bootstrap until bootstrap ends or a SERVER_READY event
    // clears it.
    ctClass.addField(CtField.make("AtomicBoolean cleanupFlag = new AtomicBoolean(false);", ctClass));

    CtMethod bootstrap = ctClass.getDeclaredMethod("bootstrap");
    bootstrap.insertBefore("cleanupFlag.set(true);");
    // Passing true makes this run like a finally block, so it also runs when bootstrap throws.
    // Trace: if SERVER_READY arrives during bootstrap, event swaps the flag to false without
    // closing, so getAndSet(false) returns false here and the close runs now. If no such event
    // came, it returns true and nothing closes here.
    bootstrap.insertAfter("{"
        + "    if (!cleanupFlag.getAndSet(false)) {"
        + "      JrJarFileUtils.closeCachedJarFiles();"
        + "    }"
        + "}", true);

    CtMethod init = ctClass.getDeclaredMethod("init");
    init.insertAfter("{"
        + "  if (isEnabled().booleanValue()) {"
        + "    JrJarFileUtils.cleanupDelegated = true;"
        + "  }"
        + "}");

    CtMethod event = ctClass.getDeclaredMethod("event");
    // A flag that is already false means bootstrap is not running, so the close runs right away
    // instead of being left to bootstrap.
    event.insertBefore("{"
        + "  if ($1.is(EventTypes.SERVER_READY) && isEnabled().booleanValue()) {"
        + "    if (!cleanupFlag.getAndSet(false)) {"
        + "      JrJarFileUtils.closeCachedJarFiles();"
        + "    }"
        + "  }"
        + "}");
  }
}
