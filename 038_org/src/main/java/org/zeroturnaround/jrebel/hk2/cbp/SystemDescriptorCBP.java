/*
 * Makes the HK2 system descriptor implement JrSystemDescriptor by adding setReified, which the
 * locator's rerife calls before reifying again. When activeDescriptor is non-null the flag is left
 * unchanged and an info line is logged; otherwise reified is set.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import org.jvnet.hk2.internal.JrSystemDescriptor;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SystemDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected code name LoggerFactory without qualification.
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.getCtClass(JrSystemDescriptor.class.getName()));

    ctClass.addMethod(CtMethod.make("public void setReified(boolean isReified) {"
        + "  if (activeDescriptor != null) {"
        + "    LoggerFactory.getLogger(\"HK2\").info(\"Skip reifie on reload for delegated type {}\", activeDescriptor.getImplementation());"
        + "  } else {"
        + "    this.reified = isReified;"
        + "  }"
        + "}", ctClass));
  }
}
