/*
 * A Javassist bytecode processor that appends a call to the end of each leaf constructor of every
 * class it receives, so constructing an instance reports the "spring-ai" manifest version for that
 * class.
 */
package org.zeroturnaround.jrebel.integration.spring.ai.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AiAutoConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Importing the package lets the inserted source name VersionStats unqualified; without it
    // Javassist could not resolve that name when compiling the snippet.
    cp.importPackage("org.zeroturnaround.javarebel.util");
    // Report the Spring AI version from the manifest whenever an instance is constructed
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportAnyManifestVersion(\"spring-ai\", getClass());");
  }

}
