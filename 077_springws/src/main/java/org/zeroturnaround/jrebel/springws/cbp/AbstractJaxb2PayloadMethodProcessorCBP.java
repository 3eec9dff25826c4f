package org.zeroturnaround.jrebel.springws.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Empties the processor's JAXBContext cache when a class is reloaded, so a changed payload class
 * gets a new context.
 */
public class AbstractJaxb2PayloadMethodProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.ClassEventListener"));
    ctClass.addMethod(CtMethod.make("public int priority(){return 0;}", ctClass));
    ctClass.addMethod(CtMethod.make("public void onClassEvent(int eventType, Class klass){jaxbContexts.clear();}", ctClass));
    // Held weakly, so the listener does not keep the processor alive.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
  }

}
