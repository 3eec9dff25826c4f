/*
 * Rewrites the ZK web app class so its leaf constructors end by reporting "zk" and its major.minor
 * version, taken from getVersion(), through VersionStats.
 */
package org.zeroturnaround.jrebel.zk;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractWebAppCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // Lets the injected source name VersionStats and the version classes without package prefixes.
    cp.importPackage("org.zeroturnaround.javarebel.util");
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
        "new VersionStats(\"zk\", " +
        " new MajorMinorOnlyFrameworkVersion( " +
        "   new ConstantFrameworkVersion(getVersion()) " +
        " )" +
        ").report();"
    );
  }
}
