/*
 * Patches a run method so that, once it has completed, later runs do no further work.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AutoDeployServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod runMethod = ctClass.getDeclaredMethod("run");
    //Method run must be invoked only once
    if ("java.util.TimerTask".equals(ctClass.getClassFile().getSuperclass())) {
      runMethod.insertAfter("cancel();");
    } else {
      ctClass.addField(CtField.make("private boolean jrIsFired = false;", ctClass));
      runMethod.insertBefore("if (jrIsFired)  return;");
      runMethod.insertAfter("jrIsFired = true;");
    }
  }

}
