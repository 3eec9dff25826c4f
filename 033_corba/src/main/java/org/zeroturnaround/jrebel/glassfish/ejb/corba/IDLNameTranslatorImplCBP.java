/*
 * Rewrites a loaded class so that each constructor, once it finishes, registers the new instance
 * as a reload listener for its first constructor argument. A later class event makes the instance
 * log and call its own buildNameTranslation again.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes each instance listen for reloads of the classes passed to its constructor
 * and rebuild its name translation when they change.
 */
public class IDLNameTranslatorImplCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();

    for (int i = 0; i < ctConstructors.length; i++) {
      // $1 is the first constructor parameter, so every declared constructor needs one that
      // addClassReloadListener accepts, or compiling this inserted code fails. Errors during
      // registration are caught and logged, so a failed registration does not make construction
      // fail.
      ctConstructors[i].insertAfter(
          "{" +
          "  try {" +
          "    ReloaderFactory.getInstance().addClassReloadListener($1, this);" +
          "  }" +
          "  catch (Throwable t) {" +
          "    LoggerFactory.getInstance().errorEcho(t);" +
          "  }" +
          "}");
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));

    // The event type and class are ignored: every event rebuilds the whole translation from the
    // instance's current state.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
        "  LoggerFactory.getInstance().log(\"JRebel-GlassFish: Reinitializing \" + MiscUtil.identityToString(this));" +
        "  buildNameTranslation();" +
        "}", ctClass));
  }
}
