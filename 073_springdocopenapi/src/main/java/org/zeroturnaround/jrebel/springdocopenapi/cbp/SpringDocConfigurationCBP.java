/*
 * Patches SpringDocConfiguration so each constructed instance calls
 * VersionStats.reportAnyManifestVersion with the plugin's product prefix and its own runtime
 * class.
 */
package org.zeroturnaround.jrebel.springdocopenapi.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.springdocopenapi.SpringDocOpenApiPlugin;

public class SpringDocConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel.util");

    // The prefix is spliced into a Java string literal, so it must contain no quote or backslash,
    // and getClass() resolves against the patched instance.
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
      "VersionStats.reportAnyManifestVersion(\"" + SpringDocOpenApiPlugin.PRODUCT_PREFIX + "\", getClass());"
    );

  }
}
