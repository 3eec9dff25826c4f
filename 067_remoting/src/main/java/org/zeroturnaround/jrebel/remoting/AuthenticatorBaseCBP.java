package org.zeroturnaround.jrebel.remoting;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.RequestInterceptorUtil;

/**
 * Remoting requests carry their own credentials (the remoting password), and the remoting request
 * listener answers them before the application sees them: Tomcat's authenticator passes them on to
 * the next valve instead of asking for the application's login.
 */
public class AuthenticatorBaseCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("invoke").insertBefore(
        "if (" + RequestInterceptorUtil.class.getName() + ".checkAndLogIsRemotingRequest($1.getMethod(), $1.getHeader(\"x-rebel-id\")," +
        " $1.getHeader(\"x-rebel-stats\"), $1.getHeader(\"x-rebel-info\"), $1.getRequestURI())) {" +
        "  getNext().invoke($1, $2);" +
        "  return;" +
        "}");
  }
}
