/*
 * Rewrites DefaultMagnoliaInitPaths so that root-path detection uses JRebel's transparent real
 * path when the servlet context is a RebelServletContext. It also appends a version report to the
 * leaf constructors, with the version detected from the info.magnolia magnolia-core coordinates
 * relative to getClass() and cut to major and minor parts. The imports come first so both injected
 * snippets compile with short names.
 */
package org.zeroturnaround.jrebel.magnolia.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes DefaultMagnoliaInitPaths resolve its root path through the transparent
 * real path of a RebelServletContext and reports the Magnolia version.
 *
 */
public class DefaultMagnoliaInitPathsCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.util");

        useTransparentRootPath(ctClass);

        // Jrebel version reporter
        CBPs.process(cp, ctClass).insertAfterLeafCtors(
                "new VersionStats(\"magnolia\", "
                + " new MajorMinorOnlyFrameworkVersion("
                + "    new MavenVersionDetector(getClass(), \"info.magnolia\", \"magnolia-core\")"
                + "  )"
                + ").report();");
    }

    private void useTransparentRootPath(CtClass ctClass)
    throws CannotCompileException, NotFoundException {

        // Only calls inside determineRootPath are edited. If that method is absent,
        // getDeclaredMethod throws NotFoundException and processing fails.
        ctClass.getDeclaredMethod("determineRootPath").instrument(new ExprEditor() {

            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // $0 is the call's receiver and $1 its path argument. A RebelServletContext gets
                // its transparent real path, while any other context runs the original call
                // unchanged through $proceed($$).
                if (m.getMethodName().equals("getRealPath"))
                    m.replace("if ($0 instanceof RebelServletContext) {" +
                              "  $_ = ServletIntegrationFactory.getInstance()" +
                              ".getTransparentRealPath((RebelServletContext)$0, $1);" +
                               "} else {" +
                              "  $_ = $proceed($$);" +
                               "}");
            }
        });
    }

}
