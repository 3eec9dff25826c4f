/*
 * Makes findInvocationHandlerBindings handle each bean class only once. The Java class of the
 * argument's annotated type is looked up in an added weak set, and a call for a class already in
 * the set returns at once.
 */
package org.zeroturnaround.jrebel.deltaspike.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PartialBeanBindingExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    ctClass.addField(CtField.make("private Logger jrLog = LoggerFactory.getLogger(\"Deltaspike\");", ctClass));
    // A weak set lets recorded classes be collected once nothing else refers to them.
    ctClass.addField(CtField.make("private final Set processedClasses = org.zeroturnaround.javarebel.integration.util.WeakUtil.createWeakHashSet();", ctClass));

    ctClass.getDeclaredMethod("findInvocationHandlerBindings").insertBefore(
      "Class beanClass = $1.getAnnotatedType().getJavaClass();"
      + "if (processedClasses.contains(beanClass)) {"
      + "  return;"
      + "} else {"
      + "  processedClasses.add(beanClass);"
      + "}");
  }
}
