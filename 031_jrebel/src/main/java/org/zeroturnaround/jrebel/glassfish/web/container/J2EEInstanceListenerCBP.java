/*
 * Rewrites handleBeforeEvent(InstanceEvent, String) of the processed class with Javassist so that,
 * after each injectInstance call inside it runs, the call's first argument is passed to the
 * wrapper's parent context whenever that context is a JrWebModule. The class keeps no state.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Registers injected servlet instances with the rebel web module.
 */
public class J2EEInstanceListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source name Context without its package.
    cp.importPackage("org.apache.catalina");
    cp.importPackage("com.sun.enterprise.web");

    // If no method matches this descriptor, NotFoundException leaves the class unchanged.
    try {
      // after an instance is injected, remember it in the web module
      CtMethod m = JavassistUtil.getDeclaredMethodByDescriptor(ctClass,
          "handleBeforeEvent", "(Lorg/apache/catalina/InstanceEvent;Ljava/lang/String;)");
      // The editor visits every method call in the body but replaces only injectInstance calls.
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("injectInstance".equals(m.getMethodName())) {
            // $proceed($$) runs the original call and $_ keeps its result. $1 is that call's first
            // argument. The source also names event, so it compiles only if that name resolves at
            // the call site.
            m.replace("{  $_ = $proceed($$);" +
            		"  Context context = (Context)event.getWrapper().getParent();" +
            		"  if (context instanceof " + JrWebModule.class.getName() + ") {" +
            		"    " + JrWebModule.class.getName() + " wm = (" + JrWebModule.class.getName() + ")context;" +
            		"    wm.__addServletInstance($1);" +
            		"  }" +
            		"}");
          }
        }
      });
    } catch (NotFoundException e) {
      // method not present, nothing to instrument
    }
  }

}
