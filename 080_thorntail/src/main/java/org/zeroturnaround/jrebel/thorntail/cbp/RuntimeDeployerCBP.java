/*
 * Instruments every deploy method of the processed class so that each resolveDependencies call
 * inside it has its result routed through RuntimeDeployerUtil.packageRebelModules. Matching rebel
 * module directories are therefore replaced by temporary jars before deploy uses them.
 */
package org.zeroturnaround.jrebel.thorntail.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.thorntail.RuntimeDeployerUtil;

public class RuntimeDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This import lets the replacement source below call RuntimeDeployerUtil by its short name.
    cp.importPackage(RuntimeDeployerUtil.class.getName());

    for (CtMethod deploy : ctClass.getDeclaredMethods("deploy")) {
      deploy.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("resolveDependencies".equals(m.getMethodName())) {
            // $proceed($$) makes the original call with its original arguments, and the
            // replacement compiles only if that call's return type fits the Set parameter of
            // packageRebelModules.
            m.replace("$_ = RuntimeDeployerUtil.packageRebelModules($proceed($$));");
          }
        }
      });
    }
  }
}
