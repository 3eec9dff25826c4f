/*
 * Rewrites a web application class with Javassist so its injection can be run again for an
 * existing target. It adds an interface, a ServletReinjector field and a jrInjecting check, then
 * picks the class's injection method. That method gets a beforeInject hook, and calls named inject
 * inside it are filtered. An added reinject method calls the chosen method, so a re-run passes
 * through the same hook and filter.
 */
package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.websphere.ejb.JrInjectionTargetField;
import org.zeroturnaround.jrebel.websphere.servlet.ServletReinjector;

public class OsgiWebAppCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imports let the source strings below compile with short names such as ManagedObject,
    // ServletReinjector and MonitorUtil.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.ibm.ws.managedobject");
    cp.importPackage(ServletReinjector.class.getName());

    ctClass.addInterface(cp.get(ServletReinjector.OsgiWebApp.class.getName()));
    ctClass.addField(CtField.make("private final ServletReinjector reinjector = new ServletReinjector(this);", ctClass));
    // The monitor key combines a fixed prefix with this object's identity hash, so the check
    // applies per instance.
    ctClass.addMethod(CtMethod.make("public boolean jrInjecting() {" +
      "  return " + MonitorUtil.class.getName() + ".isActive(\"was-webapp-inject-\" + System.identityHashCode(this));" +
      "}", ctClass));

    CtMethod inject = inject(cp, ctClass);
    // injectTargets receives a ManagedObject, so the real object is unwrapped through getObject
    // and its class is passed, or null when there is none. The other variants receive the target
    // directly.
    if ("injectTargets".equals(inject.getName())) {
      inject.insertBefore(
        "Object target = ((ManagedObject) $1).getObject();" +
        "reinjector.beforeInject($1, target != null ? target.getClass() : null);");
    } else {
      inject.insertBefore("reinjector.beforeInject($1, $1.getClass());");
    }
    inject.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("inject".equals(m.getMethodName())) {
          // While jrInjecting is true and the receiver is a JrInjectionTargetField, the original
          // call runs only if jrShouldInject approves the argument. Otherwise, the call always
          // runs unchanged.
          m.replace("if (jrInjecting() && $0 instanceof " + JrInjectionTargetField.class.getName() + ") {" +
            "  if (((" + JrInjectionTargetField.class.getName() + ") $0).jrShouldInject($1)) {" +
            "    $_ = $proceed($$);" +
            "  }" +
            "}" +
            "else {" +
            "  $_ = $proceed($$);" +
            "}");
        }
      }
    });
    // The target is cast to the chosen method's first parameter type, ManagedObject or Object,
    // before that method is called.
    ctClass.addMethod(CtMethod.make("public void reinject(Object target) throws Exception {" +
      "  " + inject.getName() + "((" + inject.getParameterTypes()[0].getName() + ") target);" +
      "}", ctClass));
  }

  /**
   * Lookups run in priority order: injectTargets(ManagedObject), injectAndPostConstruct(Object),
   * then inject(Object). Each call receives the previous result as its first argument.
   */
  private CtMethod inject(ClassPool cp, CtClass ctClass) {
    CtMethod inject = JavassistUtil.getFirstExistingMethod(null, cp, ctClass, "injectTargets", new String[] {
      "com.ibm.ws.managedobject.ManagedObject"
    });
    inject = JavassistUtil.getFirstExistingMethod(inject, cp, ctClass, "injectAndPostConstruct", new String[] {
      "java.lang.Object"
    });
    inject = JavassistUtil.getFirstExistingMethod(inject, cp, ctClass, "inject", new String[] {
      "java.lang.Object"
    });
    return inject;
  }

}
