/*
 * Inserts at the start of ForkedTomcatServer.runInternal a call that sets
 * GrailsInitRequestListener's server-initialized flag to false. The project watcher processor sets
 * the flag back to true when its run method starts.
 */
package org.zeroturnaround.jrebel.grails2.cli.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.grails2.cli.util.GrailsInitRequestListener;

public class ForkedTomcatServerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("grails.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.grails2");
    cp.importPackage("java.util");

    CtMethod method = ctClass.getDeclaredMethod("runInternal");
    // insertBefore places the reset ahead of the original body, so it happens on every call.
    method.insertBefore("{" + GrailsInitRequestListener.class.getName() + ".setIsServerInitialized(false); }");
  }
}
