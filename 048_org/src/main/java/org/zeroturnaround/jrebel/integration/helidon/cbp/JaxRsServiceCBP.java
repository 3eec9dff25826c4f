/*
 * Wraps the target class's handle method so it fires JRebel's before-request event on entry and
 * the request-finally event on exit.
 */
package org.zeroturnaround.jrebel.integration.helidon.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JaxRsServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel.service");
        
        CtMethod dispatch = ctClass.getDeclaredMethod("handle");
        dispatch.insertBefore("ServiceRequestIntegrationFactory.getInstance().fireBeforeRequest();");
        // Passing true makes the inserted code run as a finally block, so the finally event fires
        // even when handle throws.
        dispatch.insertAfter("ServiceRequestIntegrationFactory.getInstance().fireRequestFinally();", true);
    }
}
