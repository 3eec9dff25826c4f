package org.zeroturnaround.jrebel.hybris.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Reports the platform version when the localization service, which every platform (with or
 * without the cockpit) creates, is built.
 */
public class DefaultLocalizationServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.util");

    CBPs.process(cp, ctClass)
      .insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"hybris\", getClass());");
  }
}
