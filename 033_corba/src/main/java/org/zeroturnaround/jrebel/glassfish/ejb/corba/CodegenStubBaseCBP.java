/*
 * Rewrites a loaded class with Javassist so that each instance registers itself as a reload
 * listener for its own runtime class. On any class event, the instance calls the class's own
 * initialize method again, passing its existing classData and handler fields.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes each instance listen for reloads of its own class and reinitialize itself.
 */
public class CodegenStubBaseCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the inserted source strings use short names such as ReloaderFactory,
    // Logger and MiscUtil, so they must be added before those strings are compiled.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();

    for (int i = 0; i < ctConstructors.length; i++) {
      // insertAfter runs only when the constructor returns normally, so an instance whose
      // constructor throws is never registered. getClass() gives the runtime class, so a subclass
      // instance listens for the subclass.
      ctConstructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(getClass(), this);");
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  if (log.isTraceEnabled())" +
        "    log.trace(\"JRebel-GlassFish: Reinitializing \" + MiscUtil.identityToString(this));" +
        "  initialize(classData, handler);" +
        "}", ctClass));
  }
}
