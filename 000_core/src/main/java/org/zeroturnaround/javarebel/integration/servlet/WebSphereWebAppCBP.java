package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * WebSphere and Liberty (com.ibm.ws.webcontainer.webapp.WebApp): handleRequest, where a request
 * enters a web application, goes through {@link RequestIntegrationHook}, with the web app as the
 * context. The container's own request objects are passed on as they are: it relies on their
 * types.
 */
public class WebSphereWebAppCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String hook = RequestIntegrationHook.class.getName();
    CtMethod m = ctClass.getDeclaredMethod("handleRequest", cp.get(new String[] {
        "javax.servlet.ServletRequest", "javax.servlet.ServletResponse" }));
    m.insertBefore(
        "if ($1 instanceof javax.servlet.http.HttpServletRequest && $2 instanceof javax.servlet.http.HttpServletResponse" +
        "    && " + hook + ".enter($0, (javax.servlet.http.HttpServletRequest) $1, (javax.servlet.http.HttpServletResponse) $2) == null)" +
        "  return;");
    m.insertAfter("if ($1 instanceof javax.servlet.http.HttpServletRequest && $2 instanceof javax.servlet.http.HttpServletResponse) " +
        hook + ".exit();", true);
  }
}
