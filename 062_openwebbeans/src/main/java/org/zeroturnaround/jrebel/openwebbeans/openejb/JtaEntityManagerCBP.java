/*
 * Patches isJPA21 so that when it is handed a JDK proxy backed by a JrDelegatingInvocationHandler,
 * the check runs on the wrapped factory instead of on the proxy.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.JrDelegatingInvocationHandler;

public class JtaEntityManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes without isJPA21 are left unchanged. Otherwise the inserted block runs first and
    // returns isJPA21(d) for the handler's delegate d, unwrapping again if d is such a proxy too.
    // Any other argument falls through to the original body.
    CBPs.process(cp, ctClass)
        .skipIfNoMethod("isJPA21")
        .importClass(Proxy.class)
        .importClass(InvocationHandler.class)
        .importClass(JrDelegatingInvocationHandler.class)
        .importPackage("javax.persistence.EntityManagerFactory")
        .insertBefore("isJPA21", "{"
            + "  if (Proxy.isProxyClass($1.getClass())) {"
            + "    InvocationHandler h = Proxy.getInvocationHandler($1);"
            + "    if (h instanceof JrDelegatingInvocationHandler) {"
            + "      Object d = ((JrDelegatingInvocationHandler) h).getDelegate();"
            + "      return isJPA21((EntityManagerFactory) d);"
            + "    }"
            + "  }"
        + "}");
  }
}
