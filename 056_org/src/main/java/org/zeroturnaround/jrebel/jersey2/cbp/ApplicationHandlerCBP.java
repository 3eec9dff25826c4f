/*
 * Rewrites the Jersey ApplicationHandler bytecode at load time. Every instance reports its Jersey
 * version, and in onShutdown each preDestroy call becomes conditional, so it is skipped while the
 * JR_JERSEY2_RELOAD monitor is active.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Intercepting some invocations to org.glassfish.jersey.server.ApplicationHandler
 */
public class ApplicationHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // The inserted source strings name MonitorUtil and VersionStats without a package, so
        // these imports must be registered before any insert or replace is compiled.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage(VersionStats.class.getName());

        // Reporting Version Stats
        CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportBundleVersion(\"jersey\", getClass());");

        // getDeclaredMethod throws when the method is absent, so handler classes without
        // onShutdown get only the version report.
        if (JavassistUtil.hasDeclaredMethod(ctClass, "onShutdown")) {
            // Intercept the JAX-RS servlet in jersey shutdown so it cannot be shutdown while wiring changes
            CtMethod clean = ctClass.getDeclaredMethod("onShutdown");
            clean.instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    // Every preDestroy call inside onShutdown is matched, whatever its target;
                    // calls to other methods are left unchanged.
                    if ("preDestroy".equals(m.getMethodName())) {
                        m.replace("if (!MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) {" +
                                "  $_ = $proceed($$);" +
                                "}");
                    }
                }
            });
        }
    }
}
