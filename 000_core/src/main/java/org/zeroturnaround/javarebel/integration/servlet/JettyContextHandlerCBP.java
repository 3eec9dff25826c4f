package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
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
    ServletApi api = ServletApi.of(ctClass, "doHandle");
    CtMethod m = ServletApi.method(ctClass, "doHandle", 4);
    m.insertBefore(
        "{ " + api.enter("getServletContext()", "$3", "$4") +
        "  if (__jr == null) { $2.setHandled(true); return; }" +
        "  $3 = (" + api.pkg + ".http.HttpServletRequest) __jr[0];" +
        "  $4 = (" + api.pkg + ".http.HttpServletResponse) __jr[1]; }");
    m.insertAfter(api.exit(), true);
  }
}
