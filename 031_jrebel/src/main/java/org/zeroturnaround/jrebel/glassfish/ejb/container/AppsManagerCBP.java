package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;

/**
 * GlassFish 2's AppsManager: when an application's descriptor is unregistered, its reloader is
 * destroyed too. A version without unregisterDescriptor is left unchanged.
 */
public class AppsManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String destroy = "{"
        + "  Object app = getRegisteredDescriptor($1);"
        + "  if (app instanceof " + JrApplication.class.getName() + ") {"
        + "    " + GlassFishReloader.class.getName() + ".destroy((" + JrApplication.class.getName() + ") app);"
        + "  }"
        + "}";
    CtMethod unregister = JavassistUtil.getDeclaredMethod(ctClass, "unregisterDescriptor");
    if (unregister != null) {
      unregister.insertBefore(destroy);
    }
    else if (JavassistUtil.isMethodVisible(ctClass, "unregisterDescriptor")) {
      // Inherited from BaseManager: an override destroys the reloader, then calls it.
      ctClass.addMethod(CtNewMethod.make("public void unregisterDescriptor(String regName) {"
          + destroy
          + "  super.unregisterDescriptor($1);"
          + "}", ctClass));
    }
  }
}
