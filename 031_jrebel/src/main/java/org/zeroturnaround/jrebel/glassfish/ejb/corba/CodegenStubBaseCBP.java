/*
 * Turns a stub base class into a reload listener. Each constructor registers the new instance for
 * reload events of its own runtime class, and each event logs at trace level and calls
 * initialize(classData, handler) again with the stub's existing fields.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CodegenStubBaseCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor cs[] = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Appended at each constructor's end, so registration happens only once construction returns
      // normally; getClass() gives the runtime subclass, not the base.
      cs[i].insertAfter(
        "ReloaderFactory.getInstance().addClassReloadListener(getClass(), this);");
    }

    // Priority PRIORITY_CORE - 95, one of the distinct offsets the listeners in this package use.
    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {" +
        "  return PRIORITY_CORE - 95;" +
        "}",
      ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getLogger(\"GlassFish-CodegenStubBase\");" +
        "  if (log.isTraceEnabled())" +
        "    log.trace(\"Reinitializing \" + MiscUtil.identityToString(this));" +
        "  initialize(classData, handler);" + // CodegenStubBase.initialize(..)
        "}",
      ctClass));
  }

}
