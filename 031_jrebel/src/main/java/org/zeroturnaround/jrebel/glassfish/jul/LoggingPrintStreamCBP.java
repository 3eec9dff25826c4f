/*
 * Patches a print-stream class so that its write method no longer flushes: each flush call inside
 * write is replaced with an empty statement, while the rest of write runs as before.
 */
package org.zeroturnaround.jrebel.glassfish.jul;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LoggingPrintStreamCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Remove flush() calls made from write()
    ctClass.getDeclaredMethod("write").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("flush".equals(m.getMethodName())) {
          m.replace("");
        }
      }
    });
  }
}
