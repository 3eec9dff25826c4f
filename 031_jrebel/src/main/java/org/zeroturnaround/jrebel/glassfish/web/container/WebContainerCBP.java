/*
 * Gives the web container a jrReinject method that injects dependencies into an existing object
 * within a web component invocation for a given module. It also wraps loadSystemDefaultWebModules
 * so that GlassFishReloader treats that work as not reloadable.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.web.container.JrWebContainer;

/**
 * Adds reinjection support to the web container.
 */
public class WebContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.sun.enterprise.web");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.core.glassfish.web.container");

    /**
     * Create logger for glassfish web container.
     */
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-WebContainer\");", ctClass));
    // jrReinject below provides the JrWebContainer method added with this interface.
    ctClass.addInterface(cp.get(JrWebContainer.class.getName()));

    // The injection manager field is named injectionManager in some versions, injectionMgr in others.
    boolean glassfish7 = JavassistUtil.hasDeclaredField(ctClass, "injectionManager");
    // Which field exists decides, once at instrumentation time, which injection call is compiled
    // in. Injection runs between preInvoke and postInvoke on the module's invocation, and the
    // finally block ensures postInvoke runs even if injectInstance throws.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinject(JrWebModule jrmodule, Object obj) {" +
        "  jrLogger.info(\"Reinjecting: {}\", obj.getClass().getName());" +
        "  WebModule module = (WebModule) jrmodule;" +
        "  WebComponentInvocation inv = new WebComponentInvocation(module);" +
        "  try {" +
        "    getInvocationManager().preInvoke(inv);" +
        "    " + (glassfish7 ? "injectionManager.injectInstance(obj);" : "injectionMgr.injectInstance(obj);") +
        "  } finally {" +
        "    getInvocationManager().postInvoke(inv);" +
        "  }" +
        "}",
        ctClass
    ));

    CtMethod method = ctClass.getDeclaredMethod("loadSystemDefaultWebModules");
    method.insertBefore("" + GlassFishReloader.class.getName() + ".enterNotReloadable();");
    // The true flag makes the exit call act as a finally block, so an exception from the method
    // still balances enterNotReloadable.
    method.insertAfter("" + GlassFishReloader.class.getName() + ".exitNotReloadable();", true);
  }
}
