/*
 * Makes the CXF service class implement JrCxfService. It adds an afterApplicationCreated override
 * that calls the superclass version between enterCxfService and exitCxfService on the reloader
 * found by appInfo.appId. The finally block makes the exit run even when the superclass call
 * throws.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CxfServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.openejb.assembler.classic");

    // The interface is needed so that this can be cast and passed to enterCxfService.
    ctClass.addInterface(cp.get(JrCxfService.class.getName()));
    CtMethod m = CtNewMethod.make("public void afterApplicationCreated(AppInfo appInfo, WebAppInfo webApp) { "
        + OpenEjbReloader.class.getName() + ".getReloader(appInfo.appId).enterCxfService((" + JrCxfService.class.getName() + ")this);"
        + "  try {"
        + "    super.afterApplicationCreated(appInfo, webApp);"
        + "  } finally {"
        + " " + OpenEjbReloader.class.getName() + ".getReloader(appInfo.appId).exitCxfService();"
        + "  }"
        + "}", ctClass);
    ctClass.addMethod(m);
  }
}
