/*
 * Prepares an OpenWebBeans injection-target bean class for re-injection. It adds beforeReset,
 * which empties the bean's collections of observer methods and of injected fields and methods. It
 * also rewrites afterConstructor so that its postConstruct call is skipped while the bean reports
 * it is re-injecting.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractInjectionTargetBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage(JrAbstractOwbBean.class.getName());

    // Each cleared name must be a field with a clear method on this class, or compiling this
    // method fails.
    ctClass.addMethod(CtNewMethod.make(
              "public void beforeReset() {"
            + "  observableMethods.clear();"
            + "  injectedFields.clear();"
            + "  injectedMethods.clear();"
            + "  injectedFromSuperFields.clear();"
            + "  injectedFromSuperMethods.clear();"
            + "}", ctClass));

    ctClass.getDeclaredMethod("afterConstructor").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("postConstruct")) {
          // When skipped, $_ is set to null so the replaced expression still yields a value and
          // postConstruct does not run during re-injection.
          m.replace("if (((JrAbstractOwbBean)super).isReInjecting()) {  $_ = null;} else {  $_ = $proceed($$);}");
        }
      }
    });
  }
}
