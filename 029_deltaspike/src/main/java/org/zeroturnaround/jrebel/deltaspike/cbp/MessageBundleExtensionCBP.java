/*
 * Lets installMessageBundleProducerBeans run its body only on the first call per extension
 * instance: an added boolean flag is set on entry, and every later call returns at once.
 */
package org.zeroturnaround.jrebel.deltaspike.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MessageBundleExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The flag belongs to each instance, so a new extension instance installs its beans again.
    ctClass.addField(CtField.make("private boolean _afterBeanDiscoveryFired = false;", ctClass));

    ctClass.getDeclaredMethod("installMessageBundleProducerBeans").insertBefore(
      "if (_afterBeanDiscoveryFired) {"
      + "  return;"
      + "} else {"
      + "  _afterBeanDiscoveryFired = true;"
      + "}");

  }
}
