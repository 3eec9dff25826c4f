/*
 * Changes the annotation-handler post-processor so that initializing a bean again first
 * unsubscribes the listener adapter kept from its earlier initialization. Classes lacking either
 * managedProxies or managedAdapters are skipped. Every initializeAdapterFor call inside
 * postProcessAfterInitialization is wrapped. The bean's stored adapter and proxy are looked up by
 * beanName and unsubscribed, then the original call proceeds unchanged.
 */
package org.zeroturnaround.jrebel.axon.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.axon.AxonPlugin;

public class AbstractAnnotationHandlerBeanPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    try {
      // Both lookups must succeed, because the injected code reads both maps. A missing field
      // throws NotFoundException and the class stays unmodified.
      ctClass.getDeclaredField("managedProxies");
      ctClass.getDeclaredField("managedAdapters");
    } catch (NotFoundException e) {
      /* the class doesn't have the fields we're looking for */
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\""+ AxonPlugin.PRODUCT_PREFIX + "\");", ctClass));

    CtMethod postProcessAfterInitialization = ctClass.getDeclaredMethod("postProcessAfterInitialization");
    postProcessAfterInitialization.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Calls are matched by name only, so every call site of initializeAdapterFor in the method
        // gets the same wrapper.
        if (m.getMethodName().equals("initializeAdapterFor")) {
          // Example: a bean named orderHandler is processed twice. On the first pass both lookups
          // return null and nothing is unsubscribed. On the second, the stored proxy and adapter
          // are unsubscribed before $proceed($$) creates the new adapter and its result is
          // assigned to $_.
          m.replace("Object __adapter = managedAdapters.get(beanName);"
              + "Object __proxy = managedProxies.get(beanName);"
              + "if (__adapter != null && __proxy != null) {"
              + "  jrLog.info(\"Unsubscribing EventListener for bean {} '{}' '{}' \", new Object[]{beanName, __proxy, __adapter});"
              + "  unsubscribe(__proxy, __adapter);"
              + "}"
              + "$_ = $proceed($$);");
        }
      }
    });
  }
}
