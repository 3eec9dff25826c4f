package org.zeroturnaround.jrebel.integration.kumuluz.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Reports the KumuluzEE version when the server looks up its web resources, which it does once
 * as it starts.
 */
public class KumuluzResourceUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.util");

    ctClass.getDeclaredMethod("getProjectWebResources").insertBefore(
      "VersionStats.reportPackageImplVersion(\"kumuluz\", " + ctClass.getName() + ".class);");
  }
}
