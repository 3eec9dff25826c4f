/*
 * Brackets every call of the target class's accept method with JRebel's before-request and
 * request-finally events.
 */
package org.zeroturnaround.jrebel.integration.helidon.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JerseyHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The import lets the inserted snippets refer to ServiceRequestIntegrationFactory by its
        // simple name.
        cp.importPackage("org.zeroturnaround.javarebel.service");
        
        CtMethod dispatch = ctClass.getDeclaredMethod("accept");
        dispatch.insertBefore("ServiceRequestIntegrationFactory.getInstance().fireBeforeRequest();");
        dispatch.insertAfter("ServiceRequestIntegrationFactory.getInstance().fireRequestFinally();", true);
    }
}
