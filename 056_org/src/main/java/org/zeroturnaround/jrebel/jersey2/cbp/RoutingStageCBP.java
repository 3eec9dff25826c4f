/*
 * Rewrites a Jersey routing stage class at load time so that its router can be replaced: it adds
 * the JrRoutingStage interface, removes final from the routingRoot field, and adds a public
 * setRoutingRoot method.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jersey2.intf.JrRoutingStage;

public class RoutingStageCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the method source below name Router without its package.
    cp.importPackage("org.glassfish.jersey.server.internal.routing.Router");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(JrRoutingStage.class.getName()));

    CtField field = ctClass.getDeclaredField("routingRoot");
    // Without this the setter's assignment to the final field would be rejected.
    field.setModifiers(field.getModifiers() & ~Modifier.FINAL);

    ctClass.addMethod(CtMethod.make("public void setRoutingRoot(Router router) { " +
      " this.routingRoot = router;" +
      "}", ctClass));
  }

}
