/*
 * Rewrites a class's bytecode with Javassist so it implements JrEjbEndpoint, adding two generated
 * accessors that return its existing contextRoot and isSecure fields.
 */
package org.zeroturnaround.jrebel.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.ws.JrEjbEndpoint;

/**
 * Exposes the endpoint's context root and secure flag through {@link JrEjbEndpoint}.
 */
public class WebServicesApplicationEjbEndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The interface is looked up in the supplied pool, so it must be resolvable there.
    CtClass ctInterface = cp.get(JrEjbEndpoint.class.getName());
    ctClass.addInterface(ctInterface);

    // Compiled against ctClass, so the class must already declare a contextRoot field returning
    // String.
    ctClass.addMethod(CtNewMethod.make("public String jrGetContextRoot() {" + "  return this.contextRoot;" + "}", ctClass));

    // Likewise requires a boolean-compatible isSecure field.
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsSecure() {" + "  return this.isSecure;" + "}", ctClass));

  }

}
