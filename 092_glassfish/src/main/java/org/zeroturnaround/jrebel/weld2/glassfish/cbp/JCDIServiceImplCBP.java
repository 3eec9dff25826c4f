/*
 * Injects a registration hook into the three-argument createManagedObject. After each produce call
 * inside it, the produced object is passed to GlassfishJCDIHelper.registerManagedObject together
 * with beanManager and managedClass.
 */
package org.zeroturnaround.jrebel.weld2.glassfish.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.glassfish.GlassfishJCDIHelper;

public class JCDIServiceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      // Other overloads of createManagedObject are left untouched.
      if ("createManagedObject".equals(m.getName()) && m.getParameterTypes().length == 3) {
        m.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // Matches any call named produce, whatever its receiver type.
            if ("produce".equals(m.getMethodName())) {
              // $proceed($$) keeps the original call with its arguments, and its result is still
              // returned. The helper only sees that result afterwards.
              m.replace(
                "$_ = $proceed($$);" +
                GlassfishJCDIHelper.class.getName() + ".registerManagedObject(beanManager, managedClass, $_);"
              );
            }
          }
        });
      }
    }
  }

}
