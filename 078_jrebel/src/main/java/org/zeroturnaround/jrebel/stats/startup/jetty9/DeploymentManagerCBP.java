/*
 * Rewrites the given class so each call to requestAppGoal(AppEntry, String) raises the
 * ServerRunningLatch count on entry and lowers it on exit.
 */
package org.zeroturnaround.jrebel.stats.startup.jetty9;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.stats.startup.ServerRunningLatch;

public class DeploymentManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    CtClass appEntryClass = classPool.get("org.eclipse.jetty.deploy.DeploymentManager$AppEntry");
    CtClass stringCtClass = classPool.get("java.lang.String");

    // Javassist throws NotFoundException if no method with these exact parameter types is
    // declared, so process fails.
    CtMethod method = ctClass.getDeclaredMethod("requestAppGoal", new CtClass[]{
            appEntryClass,
            stringCtClass
    });
    method.insertBefore("{ " + ServerRunningLatch.class.getName() + ".countUp(); }");
    // The true flag inserts this as a finally block, so the count drops even when requestAppGoal
    // throws.
    method.insertAfter("{ " + ServerRunningLatch.class.getName() + ".countDown(); }", true);
  }
}
