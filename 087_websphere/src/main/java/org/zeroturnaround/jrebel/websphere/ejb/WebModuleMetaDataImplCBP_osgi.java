package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;
import org.zeroturnaround.jrebel.websphere.common.RebelStartupContext;

/**
 * Makes Liberty's web module metadata a RebelApplicationHolder. WebModuleHandlerImplCBP makes the
 * module's application current while the metadata is created, so it is captured at construction.
 */
public class WebModuleMetaDataImplCBP_osgi extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    ctClass.addInterface(cp.get(RebelApplicationHolder.class.getName()));
    ctClass.addField(CtField.make("private RebelApplication __application;", ctClass));

    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        c.insertAfter("__application = " + RebelStartupContext.class.getName() + ".getApplicationOrNull();");
      }
    }

    ctClass.addMethod(CtNewMethod.make("public RebelApplication getRebelApplication() {  return __application;}", ctClass));
  }
}
