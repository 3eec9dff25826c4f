/*
 * Uses Javassist to rewrite a JAX-WS module-info builder so that its web-router module step exits
 * at once while EJBReloader reports a reload in progress.
 */
package org.zeroturnaround.jrebel.websphere.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EJBJaxWsModuleInfoBuilderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // Lets the injected source name EJBReloader without its package.
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");

    try {
      clazz.getDeclaredMethod("startWebRouterModule").insertBefore(
        "if (EJBReloader.isReloading()) {" +
            "  return;" +
        "}"
      );
    }
    catch (NotFoundException e) {
      // Used only when startWebRouterModule is absent; this method returns a value, so the early
      // exit returns null.
      clazz.getDeclaredMethod("createWebRouterModule").insertBefore(
        "if (EJBReloader.isReloading()) {" +
          "  return null;" +
        "}"
      );
    }
  }

}
