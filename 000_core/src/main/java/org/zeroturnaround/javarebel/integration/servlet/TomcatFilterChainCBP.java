package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Tomcat 7-9 (org.apache.catalina.core.ApplicationFilterChain): doFilter, where a request enters
 * an application's filters and servlet, goes through {@link RequestIntegrationHook}.
 */
public class TomcatFilterChainCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String hook = RequestIntegrationHook.class.getName();
    CtMethod m = ctClass.getDeclaredMethod("doFilter", cp.get(new String[] {
        "javax.servlet.ServletRequest", "javax.servlet.ServletResponse" }));
    m.insertBefore(
        "if ($1 instanceof javax.servlet.http.HttpServletRequest && $2 instanceof javax.servlet.http.HttpServletResponse) {" +
        "  Object[] __jr = " + hook + ".enter($1.getServletContext(), (javax.servlet.http.HttpServletRequest) $1," +
        "      (javax.servlet.http.HttpServletResponse) $2);" +
        "  if (__jr == null) return;" +
        "  $1 = (javax.servlet.ServletRequest) __jr[0];" +
        "  $2 = (javax.servlet.ServletResponse) __jr[1];" +
        "}");
    m.insertAfter("if ($1 instanceof javax.servlet.http.HttpServletRequest) " + hook + ".exit();", true);
  }
}
