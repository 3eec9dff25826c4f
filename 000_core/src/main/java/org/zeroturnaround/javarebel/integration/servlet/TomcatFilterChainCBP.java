package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Tomcat 7-11 and GlassFish's and Payara's web container
 * (org.apache.catalina.core.ApplicationFilterChain, javax.servlet or jakarta.servlet): doFilter,
 * where a request enters an application's filters and servlet, goes through
 * {@link RequestIntegrationHook}.
 */
public class TomcatFilterChainCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ServletApi.of(ctClass, "doFilter").hook(ServletApi.method(ctClass, "doFilter", 2), 1, "$1.getServletContext()", "return;");
  }
}
