/*
 * Uses Javassist to rewrite the given class's enableAutoDeploy method at load time, replacing each
 * schedule call inside it with a direct run of the passed task.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Runs the task passed to schedule() in enableAutoDeploy() directly in the same thread instead of scheduling it.
 */
public class AutoDeployControllerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist throws NotFoundException if the class declares no enableAutoDeploy, so process
    // fails for such classes.
    CtMethod ctMethod = ctClass.getDeclaredMethod("enableAutoDeploy");
    ctMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches by method name only, so every schedule overload called here is replaced.
        if ("schedule".equals(m.getMethodName())) {
          // $1 is the call's first argument; $_ is never assigned, so callers get a default
          // result.
          m.replace("{" + "  $1.run();" + "}");
        }
      }
    });
  }

}
