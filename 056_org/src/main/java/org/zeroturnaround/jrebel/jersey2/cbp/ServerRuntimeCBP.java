/*
 * Every call to ServerRuntime.process first refreshes the configuration when it is a
 * JrResourceConfig, so the processed ResourceConfig's refresh runs on each call. When the class
 * declares a locator field, constructors that call super also trace-log the locator name, the
 * request scope and whether that scope is active, after construction.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.glassfish.jersey.server.JrResourceConfig;

public class ServerRuntimeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(JrResourceConfig.class.getName());
    ctClass.getDeclaredMethod("process")
        .insertBefore(
            "if (configuration instanceof JrResourceConfig) {" +
                "  ((JrResourceConfig) configuration).refresh();" +
                "}"
        );

    if (JavassistUtil.hasDeclaredField(ctClass, "locator")) {
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        // insertAfter places the logging after the constructor body, once locator and requestScope
        // have been assigned.
        if (c.callsSuper())
          c.insertAfter("LoggerFactory.getLogger(\"Jersey2\").trace(\"Creating ServerRuntime with locator \" + locator.getName() + \" and request scope \" + requestScope + \" \" + requestScope.isActive());");
      }
    }
  }
}
