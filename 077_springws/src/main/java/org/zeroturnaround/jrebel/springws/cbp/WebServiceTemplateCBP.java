package org.zeroturnaround.jrebel.springws.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Reports the Spring WS version of a client-only application, as MessageDispatcherCBP does for a
 * server.
 */
public class WebServiceTemplateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.util");
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
        "VersionStats.reportAnyManifestVersion(\"spring-ws\", " + ctClass.getName() + ".class);");
  }

}
