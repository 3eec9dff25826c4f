package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationAcceptingListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    /**
     * Javassist runs the inserted code as a finally block, so the argument is closed even if
     * process throws.
     */
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // close the second argument of process() afterwards so it does not leak
        ctClass.getDeclaredMethod("process").insertAfter("$2.close();", true);
    }
}
