/*
 * Rewrites the bytecode of the processed class so its instances clear their own state through the
 * reloader: the class gains a run() method, and its constructors register each new instance.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassReflectionHelperImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Lets the inserted source name ReloaderFactory without its package.
        cp.importPackage("org.zeroturnaround.javarebel");
        // Make the helper a Runnable that disposes its state, and register it to run before each reload check
        ctClass.addInterface(cp.get(Runnable.class.getName()));
        // The body calls the class's existing dispose(), so Javassist compiles it only if that
        // method is present.
        ctClass.addMethod(CtMethod.make("public void run() {  dispose();}", ctClass));
        // Registration needs the Runnable interface added above.
        CBPs.process(cp, ctClass).insertAfterLeafCtors("ReloaderFactory.getInstance().addBeforeReloadCheck(this);");
    }

}
