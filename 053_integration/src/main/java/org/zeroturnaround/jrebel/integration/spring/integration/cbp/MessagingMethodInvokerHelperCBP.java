/*
 * Lets the processed invoker helper report the class of the object it calls, by making it a
 * ClassBackedComponent.
 */
package org.zeroturnaround.jrebel.integration.spring.integration.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.spring.integration.ClassBackedComponent;

public class MessagingMethodInvokerHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(ClassBackedComponent.class.getName()));
    // Returns the runtime class of targetObject, so a subclass instance gives its own class. With
    // no target it returns null.
    ctClass.addMethod(CtMethod.make("public Class getBackingClass() {" +
                                    "  return targetObject != null ? targetObject.getClass() : null;" +
                                    "}", ctClass));
  }
}
