package org.zeroturnaround.jrebel.solder.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the observers of Solder's ServletExtension do nothing once its beans are installed, so
 * container events fired again while classes reload don't install the producer beans twice.
 */
public class ServletExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("private boolean jrBeansInstalled;", ctClass));
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      String name = m.getName();
      if (name.startsWith("process") || name.equals("detectInjections") || name.equals("installBeans"))
        m.insertBefore("if (jrBeansInstalled) { return; }");
    }
    // Set only when installBeans returns normally, so a failed first run may be repeated.
    ctClass.getDeclaredMethod("installBeans").insertAfter("jrBeansInstalled = true;");
  }
}
