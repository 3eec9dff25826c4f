/*
 * Makes service fail fast with a RuntimeException when it calls a no-argument getContainer on an
 * object whose getDeployer() returns null; otherwise the call proceeds unchanged.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SnifferAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("service").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // The "()" prefix limits the match to the no-argument overload. $0 is the object
        // getContainer is called on, so getDeployer is checked on that same object before each
        // such call.
        if("getContainer".equals(m.getMethodName()) && m.getSignature().startsWith("()")) {
          m.replace(
            "if ($0.getDeployer() == null) {" +
            "  throw new RuntimeException(\"JRebel Hack: Startup not done: Deployer not jet found for the container\");" +
            "}" +
            "$_ = $proceed($$);"
          );
        }
      }
    });
  }

}
