/*
 * Makes createBeans skip elements it has already handled. Before each iterator() call in
 * createBeans, every element already in an added proxiedClasses set is removed from the receiving
 * collection, and the remaining elements are added to the set. A later createBeans run therefore
 * iterates only elements it has not seen before.
 */
package org.zeroturnaround.jrebel.deltaspike.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ConverterAndValidatorProxyExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");

    ctClass.addField(CtField.make("private final Set proxiedClasses = new HashSet();", ctClass));

    ctClass.getDeclaredMethod("createBeans").instrument(new ExprEditor() {
      public void edit (MethodCall m) throws CannotCompileException {
        if ("iterator".equals(m.getMethodName())) {
          // Synchronizing on the set makes the remove-then-record step atomic across concurrent
          // createBeans calls.
          m.replace("synchronized (proxiedClasses) {"
            + "  $0.removeAll(proxiedClasses);"
            + "  proxiedClasses.addAll($0);"
            + "}"
            + "$_ = $proceed($$);");
        }
      }
    });
  }
}
