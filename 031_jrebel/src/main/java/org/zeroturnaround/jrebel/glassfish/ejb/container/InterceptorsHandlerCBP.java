/*
 * Patches the interceptor annotation handler so that processing an interceptor binding again
 * replaces the earlier binding instead of adding a second one. Inside processAnnotation, each
 * prependInterceptorBinding call is preceded by a pass over the descriptor's current bindings that
 * removes matching entries. The original call then runs.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InterceptorsHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.glassfish.ejb.deployment.descriptor");
    cp.importPackage("org.zeroturnaround.javarebel");

    // remove old bindings for the same business method and EJB before the new one is prepended
    CtMethod m = ctClass.getDeclaredMethod("processAnnotation");
    m.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("prependInterceptorBinding")) {
          // $0 is the descriptor receiving the binding and $1 is the new binding. An old binding
          // is removed only when both its business method and its EJB name equal the new one's,
          // where null matches only null. For example, old (foo, A) against new (foo, A) is
          // removed, while old (null, A) against new (foo, A) stays. The filtered list is written
          // back through setInterceptorBindings before proceeding.
          m.replace("Logger jrLog = LoggerFactory.getLogger(\"GlassFish\");" +
              "List bindings = $0.getInterceptorBindings();" +
              "for (Iterator iter = bindings.iterator(); iter.hasNext(); ) {" +
              "  InterceptorBindingDescriptor bindingDescriptor = (InterceptorBindingDescriptor) iter.next();" +
              "  if (bindingDescriptor.getBusinessMethod() != null) {" +
              "    if (!bindingDescriptor.getBusinessMethod().equals($1.getBusinessMethod())) {" +
              "    continue;"
              +
              "    }" +
              "  } else if ($1.getBusinessMethod() != null) {" +
              "    continue;" +
              "  }" +
              "  if (bindingDescriptor.getEjbName()!= null) {" +
              "    if (!bindingDescriptor.getEjbName().equals($1.getEjbName())) {" +
              "      continue;" +
              "    }" +
              "  } else if ($1.getEjbName() != null) {" +
              "    continue;" +
              "  }" +
              "  jrLog.trace(\"Removing old interceptor binding because it will be substituted by a new one\");" +
              "  iter.remove();" +
              "}" +
              "$0.setInterceptorBindings(bindings);" +
              "$_ = $proceed($$);");
        }
      }
    });
  }
}
