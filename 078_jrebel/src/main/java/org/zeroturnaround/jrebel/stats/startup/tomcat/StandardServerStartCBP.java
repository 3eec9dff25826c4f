/*
 * Rewrites a server class's bytecode so that a shared startup latch is counted down once the
 * server's start method returns. The declared methods start, startInternal and doStart are tried
 * in that order, and the first one found gets the call appended.
 */
package org.zeroturnaround.jrebel.stats.startup.tomcat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.stats.startup.ServerRunningLatch;

public class StandardServerStartCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(final ClassPool cp, final ClassLoader tccl, final CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");

        CtMethod method = null;
        try {
            method = ctClass.getDeclaredMethod("start");
        } catch (NotFoundException e) {
            try {
                method = ctClass.getDeclaredMethod("startInternal");
            } catch (NotFoundException e1) {
                // If none of the three names exist, this NotFoundException propagates out of
                // process.
                method = ctClass.getDeclaredMethod("doStart");
            }
        }
        // insertAfter without the finally flag runs only on normal return, so a start that throws
        // leaves the latch untouched.
        method.insertAfter(ServerRunningLatch.class.getName() + ".countDown();");
    }

}
