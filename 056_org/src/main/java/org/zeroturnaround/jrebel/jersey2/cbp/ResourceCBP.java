/*
 * Adds JrResource to the interfaces of the processed class. No methods are added, so the class
 * must already provide anything JrResource declares.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.glassfish.jersey.server.JrResource;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResourceCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(JrResource.class.getName()));
    }
}
