package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * WebSphere and Liberty (com.ibm.ws.webcontainer.webapp.WebApp, javax.servlet or jakarta.servlet):
 * handleRequest, where a request enters a web application, goes through
 * {@link RequestIntegrationHook}, with the web app as the context; the request and response that
 * it returns are passed on.
 */
public class WebSphereWebAppCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ServletApi api = ServletApi.of(ctClass, "handleRequest");
    api.hook(ctClass.getDeclaredMethod("handleRequest", cp.get(new String[] {
        api.pkg + ".ServletRequest", api.pkg + ".ServletResponse" })), 1, "$0", "return;");
  }
}
