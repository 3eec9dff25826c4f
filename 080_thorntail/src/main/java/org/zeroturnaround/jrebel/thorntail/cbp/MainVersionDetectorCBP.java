/*
 * Injects code after the processed class's constructors that reports the Thorntail version under
 * the key "thorntail". The version is trimmed to major.minor by MajorMinorOnlyFrameworkVersion.
 * One processor serves both Swarm and Main because the class name is read from ctClass at
 * instrumentation time.
 */
package org.zeroturnaround.jrebel.thorntail.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.thorntail.ThorntailVersionDetector;

/**
 * Reports the Thorntail version once the Swarm or bootstrap Main class is constructed.
 */
public class MainVersionDetectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source uses short class names, and Javassist compiles it against these package
    // imports in the pool.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(ThorntailVersionDetector.class.getName());

    CBPs.process(cp, ctClass)
      .insertAfterLeafCtors(
          "new VersionStats(" +
            "\"thorntail\", " +
            " new MajorMinorOnlyFrameworkVersion(" +
              "    new ThorntailVersionDetector(" + ctClass.getName() + ".class)" +
              "  )" +
            ").report();"
      );
  }
}
