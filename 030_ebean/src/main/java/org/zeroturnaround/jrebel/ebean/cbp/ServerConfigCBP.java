/*
 * Rewrites a class with Javassist so its leaf constructors, on finishing, report the detected
 * Ebean version. The helper imports come first so that the inserted source compiles.
 */
package org.zeroturnaround.jrebel.ebean.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.ebean.VersionDetector;

public class ServerConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Without these imports, Javassist could not resolve the simple names used in the inserted
        // statement.
        cp.importPackage(VersionDetector.class.getName());
        cp.importPackage(VersionStats.class.getName());
        cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
        cp.importPackage(FrameworkVersionDetectors.class.getName());
        // getClass() runs inside the rewritten object, so detection uses its runtime class.
        CBPs.process(cp, ctClass)
                .insertAfterLeafCtors("new VersionStats(\"ebean\",   new MajorMinorOnlyFrameworkVersion(    new VersionDetector(getClass())  )).report();");
    }
}
