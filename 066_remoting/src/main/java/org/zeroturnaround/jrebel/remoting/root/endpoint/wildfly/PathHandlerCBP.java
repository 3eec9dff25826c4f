/*
 * Injects a check at the start of a path handler's `handleRequest` so that a remoting request is
 * dispatched by WildflyUtil and the original handler body is skipped.
 */
package org.zeroturnaround.jrebel.remoting.root.endpoint.wildfly;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PathHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // The method is looked up by its HttpServerExchange parameter to select exactly that overload;
    // `$1` below is that exchange.
    CtMethod method = ctClass.getDeclaredMethod("handleRequest", cp.get(new String[]{"io.undertow.server.HttpServerExchange"}));
    method.insertBefore("{"
    + " if (" + WildflyUtil.class.getName() + ".interceptRemotingRequest($1)) {"
    + "  return;"
    + " }"
    + "}");
  }
}
