package org.zeroturnaround.javarebel.integration.servlet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Undertow (WildFly; io.undertow.servlet.handlers.ServletInitialHandler, javax.servlet or
 * jakarta.servlet): handleFirstRequest, where a request enters an application, goes through
 * {@link RequestIntegrationHook}; the request context then holds the request and response to pass on.
 */
public class UndertowServletInitialHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ServletApi api = ServletApi.of(ctClass, "dispatchMockRequest");
    CtMethod m = ServletApi.method(ctClass, "handleFirstRequest", 2);
    m.insertBefore(
        "if (" + api.isHttp("$2.getServletRequest()", "$2.getServletResponse()") + ") {" +
        "  " + api.enter("$2.getCurrentServletContext()", "$2.getServletRequest()", "$2.getServletResponse()") +
        "  if (__jr == null) { $2.getOriginalResponse().responseDone(); return; }" +
        "  $2.setServletRequest((" + api.pkg + ".ServletRequest) __jr[0]);" +
        "  $2.setServletResponse((" + api.pkg + ".ServletResponse) __jr[1]);" +
        "}");
    m.insertAfter("if (" + api.isHttp("$2.getServletRequest()", "$2.getServletResponse()") + ") " + api.exit(), true);
  }
}
