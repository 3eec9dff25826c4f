package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Jetty 12 (org.eclipse.jetty.ee10.servlet.ServletHandler$MappedServlet): handle, where a request
 * enters an application's filters and servlet, goes through {@link RequestIntegrationHook}.
 */
public class JettyMappedServletCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ServletApi api = ServletApi.of(ctClass, "handle");
    CtMethod m = ServletApi.method(ctClass, "handle", 4);
    m.insertBefore(
        "{ " + api.enter("$3.getServletContext()", "$3", "$4") +
        "  if (__jr == null) return;" +
        "  $3 = (" + api.pkg + ".http.HttpServletRequest) __jr[0];" +
        "  $4 = (" + api.pkg + ".http.HttpServletResponse) __jr[1]; }");
    m.insertAfter(api.exit(), true);
  }
}
