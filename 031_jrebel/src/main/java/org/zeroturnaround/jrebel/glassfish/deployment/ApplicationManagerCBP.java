/*
 * Rewrites a class's bytecode so that, in each declared method named applicationUndeployed, every
 * getApplication call keeps its result and also passes it to GlassFishReloader.destroy.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;

public class ApplicationManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only methods declared by this class are scanned, and every overload with the matching name
    // is instrumented.
    for (CtMethod m: ctClass.getDeclaredMethods()) {
      if ("applicationUndeployed".equals(m.getName())) {
        m.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // Calls match by method name alone, whatever their receiver type.
            if ("getApplication".equals(m.getMethodName())) {
              // $proceed($$) makes the original call with its arguments and $_ keeps its result;
              // the JrApplication cast fails at run time if that result doesn't implement it.
              m.replace("$_ = $proceed($$);"
                // the application is being undeployed, destroy its reloader state
                + GlassFishReloader.class.getName() + ".destroy((" + JrApplication.class.getName() + ") $_);");
            }
          }
        });
      }
    }
  }
}
