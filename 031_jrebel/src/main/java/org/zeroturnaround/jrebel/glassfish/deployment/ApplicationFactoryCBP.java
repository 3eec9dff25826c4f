/*
 * Brackets the factory's openArchive(String, Archivist, ReadableArchive, boolean) with
 * GlassFishReloader deploy and load-deployer scopes, entered in the order start then enter and
 * left in reverse.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;

public class ApplicationFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("openArchive",
      classPool.get(new String[]{"java.lang.String", "com.sun.enterprise.deployment.archivist.Archivist",
        "org.glassfish.api.deployment.archive.ReadableArchive", boolean.class.getName()}));
    // startDeploy gets null because no application object exists yet while the archive is being
    // opened.
    method.insertBefore(""
      + GlassFishReloader.class.getName() + ".startDeploy(null);"
      + GlassFishReloader.class.getName() + ".enterLoadDeployer();");
    // Exit runs before endDeploy so the scopes unwind in the reverse of the order they were
    // entered. endDeploy(false) is passed even when openArchive throws.
    method.insertAfter(""
      + GlassFishReloader.class.getName() + ".exitLoadDeployer();"
      + GlassFishReloader.class.getName() + ".endDeploy(false);",
      true); // also runs when an exception is thrown
  }
}
