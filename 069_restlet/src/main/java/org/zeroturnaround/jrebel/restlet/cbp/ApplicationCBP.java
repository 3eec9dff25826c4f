/*
 * Rewrites a Restlet application class with Javassist so its leaf constructors build and report
 * VersionStats for "restlet", and adds a public method that nulls the inboundRoot field.
 */
package org.zeroturnaround.jrebel.restlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.restlet.VersionDetector;

public class ApplicationCBP extends JavassistClassBytecodeProcessor {

  public static final String RESET_ROOT_METHOD_NAME = "___ZtResetRootHelpMethod";


  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings name VersionStats,
    // MajorMinorOnlyFrameworkVersion and VersionDetector unqualified, so the Javassist compiler
    // can resolve them.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(VersionDetector.class.getName());

    CBPs.process(cp, ctClass)
        .insertAfterLeafCtors(
            "new VersionStats(\"restlet\",  new MajorMinorOnlyFrameworkVersion(" +
                "    new VersionDetector(" + ctClass.getName() + ".class)" +
                "  )" +
            ")" +
            ".report();");

    // In Javassist source $0 means this, so the added method clears inboundRoot on the instance it
    // is called on.
    ctClass.addMethod(CtNewMethod.make("public void " + RESET_ROOT_METHOD_NAME + "() {$0.inboundRoot = null;}", ctClass));
  }

}
