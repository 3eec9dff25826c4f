/*
 * Rewrites addEjb so that each call to a method named bind first removes an existing entry under
 * the same name while OpenEjbReloader reports a reload. A re-registered EJB can then take the
 * place of its earlier binding.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class NamingContextListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("addEjb");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("bind".equals(m.getMethodName())) {
          // $0 is the call target and $1 the name. A NamingException from lookup or unbind is
          // swallowed so the original bind still runs, and outside a reload lookup is never called
          // because of the short-circuit.
          m.replace("try {"
              + "  if (" + OpenEjbReloader.class.getName() + ".isReloading() && $0.lookup($1) != null) {"
              + "    $0.unbind($1);"
              + "  }"
              + "}catch (javax.naming.NamingException e) {"
              + "}"
              + "$_ = $proceed($$);");
        }
      }
    });
  }
}
