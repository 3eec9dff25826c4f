package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Tomcat 7-11 and GlassFish's and Payara's web container (org.apache.catalina.core.ApplicationFilterChain,
 * javax.servlet or jakarta.servlet): doFilter, where a request enters an application's filters and
 * servlet, goes through {@link RequestIntegrationHook}.
 */
public class TomcatFilterChainCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ServletApi api = ServletApi.of(ctClass, "doFilter");
    CtMethod m = ServletApi.method(ctClass, "doFilter", 2);
    m.insertBefore(
        "if (" + api.isHttp("$1", "$2") + ") {" +
        "  " + api.enter("$1.getServletContext()", "$1", "$2") +
        "  if (__jr == null) return;" +
        "  $1 = (" + api.pkg + ".ServletRequest) __jr[0];" +
        "  $2 = (" + api.pkg + ".ServletResponse) __jr[1];" +
        "}");
    m.insertAfter("if (" + api.isHttp("$1", "$2") + ") " + api.exit(), true);
  }
}
