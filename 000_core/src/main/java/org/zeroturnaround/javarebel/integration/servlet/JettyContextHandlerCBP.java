package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Jetty 7-11 (org.eclipse.jetty.server.handler.ContextHandler, javax.servlet or jakarta.servlet):
 * doHandle, where a request enters an application's context, goes through
 * {@link RequestIntegrationHook}.
 */
public class JettyContextHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Jetty 12's ContextHandler (no servlets) has none: JettyMappedServletCBP serves Jetty 12
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "doHandle"))
      return;
    ServletApi.of(ctClass, "doHandle").hook(ServletApi.method(ctClass, "doHandle", 4), 3, "getServletContext()",
        "{ $2.setHandled(true); return; }");
  }
}
