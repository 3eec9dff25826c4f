/*
 * Rewrites Vaadin's dev-mode readLinesLoop so console output goes through LogOutputFixer and is
 * flushed when the loop ends.
 */
package org.zeroturnaround.jrebel.vaadin.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.vaadin.LogOutputFixer;

/**
 * Routes the dev mode console output through LogOutputFixer, flushing it when the read loop ends
 *
 * Configuration property: rebel.enable_test_hacks=true
 */
public class DevModeHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod readLinesLoop = ctClass.getDeclaredMethod("readLinesLoop");
    // Calls named console become LogOutputFixer.print with the same arguments; for example, pieces
    // "a", "b", then "\n" print "ab" once.
    readLinesLoop.instrument(new JavassistUtil.MethodCallReplaceEditor("console", LogOutputFixer.class.getName() + ".print($$);"));

    // The copy is taken after instrumentation so it keeps the rewritten calls, while the original
    // becomes a wrapper that flushes via finish even if the loop throws.
    ctClass.addMethod(CtNewMethod.copy(readLinesLoop, "__readLinesLoop", ctClass, null));
    readLinesLoop.setBody("try {"
        + "  __readLinesLoop($$);"
        + "} finally {"
        + "  " + LogOutputFixer.class.getName() + ".finish();"
        + "}");
  }
}
