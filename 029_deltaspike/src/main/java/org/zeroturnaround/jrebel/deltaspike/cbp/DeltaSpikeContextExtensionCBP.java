/*
 * Patches the context extension so that registerDeltaSpikeContexts returns at once whenever
 * windowContext is already non-null, which keeps a repeated call from registering contexts again.
 * It also makes each leaf constructor report the DeltaSpike package implementation version.
 */
package org.zeroturnaround.jrebel.deltaspike.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class DeltaSpikeContextExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source refer to the version classes by their short names.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());

    ctClass.getDeclaredMethod("registerDeltaSpikeContexts")
      .insertBefore("if (windowContext != null) return;");

    CBPs.process(cp, ctClass)
      .insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"deltaspike\", getClass());");
  }

}
