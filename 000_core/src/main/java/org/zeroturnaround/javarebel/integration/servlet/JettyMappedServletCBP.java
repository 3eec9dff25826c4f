package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Jetty 12 (org.eclipse.jetty.ee10.servlet.ServletHandler$MappedServlet): handle, where a request
 * enters an application's filters and servlet, goes through {@link RequestIntegrationHook}.
 */
public class JettyMappedServletCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ServletApi.of(ctClass, "handle").hook(ServletApi.method(ctClass, "handle", 4), 3, "$3.getServletContext()", "return;");
  }
}
