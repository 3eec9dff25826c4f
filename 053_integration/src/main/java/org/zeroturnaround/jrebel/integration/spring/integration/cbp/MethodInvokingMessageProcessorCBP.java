/*
 * Makes the processed message processor a ClassBackedComponent that answers getBackingClass by
 * asking its delegate field.
 */
package org.zeroturnaround.jrebel.integration.spring.integration.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.spring.integration.ClassBackedComponent;

public class MethodInvokingMessageProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the generated source name ClassBackedComponent without its package.
    cp.importPackage(ClassBackedComponent.class.getName());
    ctClass.addInterface(cp.get(ClassBackedComponent.class.getName()));
    // The answer comes from delegate only when it is itself a ClassBackedComponent, so lookups can
    // chain through nested components. Any other delegate, including null, gives null.
    ctClass.addMethod(CtMethod.make("public Class getBackingClass() {" +
                                    "  if (delegate instanceof ClassBackedComponent) {" +
                                    "    return ((ClassBackedComponent) delegate).getBackingClass();" +
                                    "  }" +
                                    "  return null;" +
                                    "}", ctClass));
  }
}
