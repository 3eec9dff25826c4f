/*
 * Makes the IDL name translator a reload listener. Each constructor registers the new instance for
 * the reloadable class hierarchies found from its first argument, and each event logs and calls
 * buildNameTranslation() to rebuild the translation.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class IDLNameTranslatorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor cs[] = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Appended to each constructor, with $1 as its first parameter. Any Throwable during lookup
      // or registration is logged and swallowed, so the object is still constructed, just not
      // registered.
      cs[i].insertAfter(
        "{" +
        "  try {" +
        "    Collection dependencies = ReloaderUtil.getReloadableClassHierarchies($1);" +
        "    Class[] ___classes = (Class[]) dependencies.toArray(new Class[dependencies.size()]);" +
        "    ReloaderFactory.getInstance().addClassReloadListener(___classes, this);" +
        "  }" +
        "  catch (Throwable t) {" +
        "    LoggerFactory.getLogger(\"GlassFish\").errorEcho(null, t);" +
        "  }" +
        "}");
    }

    // Priority PRIORITY_CORE - 90, the largest of the values the listeners in this package return
    // (the others use -95, -100 and -110).
    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {" +
        "   return PRIORITY_CORE - 90;" +
        "}",
      ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getLogger(\"GlassFish-IDLNameTranslator\");" +
        "  log.info(\"Reinitializing {}\", MiscUtil.identityToString(this));" +
        "  buildNameTranslation();" +
        "}",
      ctClass));
  }

}
