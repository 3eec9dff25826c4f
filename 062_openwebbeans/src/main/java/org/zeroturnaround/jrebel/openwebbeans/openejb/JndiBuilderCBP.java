package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * While a reload adds EJBs to a running application, JndiBuilder binds only the names not bound
 * yet (OpenEjbReloader.addEjbBinding), instead of failing on the names of the EJBs already there.
 */
public class JndiBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      m.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("bind".equals(m.getMethodName()) && "javax.naming.Context".equals(m.getClassName())
              && "(Ljava/lang/String;Ljava/lang/Object;)V".equals(m.getSignature())) {
            m.replace("if (" + OpenEjbReloader.class.getName() + ".addEjbBinding($0, $1)) {"
                + "  $_ = $proceed($$);"
                + "}");
          }
        }
      });
    }
  }
}
