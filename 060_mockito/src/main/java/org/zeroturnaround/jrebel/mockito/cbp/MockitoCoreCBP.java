/*
 * Inserts a call after the leaf constructors of MockitoCore that reports the mockito bundle
 * version, based on the class of the instance being built.
 */
package org.zeroturnaround.jrebel.mockito.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MockitoCoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This import lets the injected snippet name VersionStats unqualified.
    cp.importPackage("org.zeroturnaround.javarebel.util");

    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportBundleVersion(\"mockito\", getClass());");
  }

}
