/*
 * Changes a loaded class so that its static initializer ends by setting containerMap to a new
 * ConcurrentHashMap. Classes that have no field by that name are left unchanged.
 */
package org.zeroturnaround.jrebel.websphere.wlp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanValidationExtensionHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CBPs.process(cp, ctClass)
            .skipIfNoField("containerMap")
            .insertAfterClinit("containerMap = new java.util.concurrent.ConcurrentHashMap();");
    }
}
