/*
 * Makes AbstractMessageProcessingRouter a ClassBackedComponent that reports the backing class of
 * its messageProcessor field, so code holding a router can learn which class its routing logic
 * comes from.
 */
package org.zeroturnaround.jrebel.integration.spring.integration.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.spring.integration.ClassBackedComponent;

//router.AbstractMessageProcessingRouter
public class AbstractMessageProcessingRouterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(ClassBackedComponent.class.getName());

    ctClass.addInterface(cp.get(ClassBackedComponent.class.getName()));
    // Returns null when messageProcessor is null or is not itself class backed, because instanceof
    // is false for null.
    ctClass.addMethod(CtMethod.make(
        "public Class getBackingClass() {" +
        "  if (messageProcessor instanceof ClassBackedComponent) {" +
        "    return ((ClassBackedComponent) messageProcessor).getBackingClass();" +
        "  }" +
        "  return null;" +
        "}", ctClass));
  }
}
