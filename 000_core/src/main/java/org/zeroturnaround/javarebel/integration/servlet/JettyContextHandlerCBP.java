package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Jetty 7-9 (org.eclipse.jetty.server.handler.ContextHandler): doHandle, where a request enters
 * an application's context, goes through {@link RequestIntegrationHook}.
 */
public class JettyContextHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String hook = RequestIntegrationHook.class.getName();
    CtMethod m = ctClass.getDeclaredMethod("doHandle", cp.get(new String[] {
        "java.lang.String", "org.eclipse.jetty.server.Request",
        "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse" }));
    m.insertBefore(
        "{ Object[] __jr = " + hook + ".enter(getServletContext(), $3, $4);" +
        "  if (__jr == null) { $2.setHandled(true); return; }" +
        "  $3 = (javax.servlet.http.HttpServletRequest) __jr[0];" +
        "  $4 = (javax.servlet.http.HttpServletResponse) __jr[1]; }");
    m.insertAfter(hook + ".exit();", true);
  }
}
