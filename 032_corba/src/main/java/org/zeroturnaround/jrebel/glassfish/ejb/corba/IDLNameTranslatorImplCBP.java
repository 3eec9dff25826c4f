/*
 * Makes each name translator whose classes include a reloadable hierarchy rebuild its name
 * translation when one of those classes is reloaded. Constructors keep a weak set of the given
 * classes and register the instance weakly with the reloader. onClassEvent checks set membership
 * and, on a match, calls buildNameTranslation again.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class IDLNameTranslatorImplCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process (ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    String fieldInterfaces = "__interfaces";
    // Remains null unless the constructor found a reloadable hierarchy. The instance is registered
    // only after this field is assigned, so events reach it only once the set is present.
    ctClass.addField(CtField.make("private Set " + fieldInterfaces + ";", ctClass));
    
    CtConstructor[] cs = ctClass.getDeclaredConstructors ();
    for (int i = 0; i < cs.length; i++) {
      // Treats each constructor's first parameter as the Class[] of interfaces. Any Throwable is
      // logged, so construction still completes without a listener.
      cs [i].insertAfter(
        "{" +
        "  try {" +
        "    Class[] interfaces = $1;" +
        "    if (" + ReloaderUtil.class.getName() + ".existsReloadableClassHierarchy(interfaces)) {" +
        "      " + fieldInterfaces + " = " + WeakUtil.class.getName() + ".createWeakHashSet(Arrays.asList(interfaces));" +
        "      ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));" +
        "    }" +
        "  }" +
        "  catch (Throwable t) {" +
        "    LoggerFactory.getInstance().errorEcho(t);" +
        "  }" +
        "}"
      );
    }
    
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // Because the test is membership in the weak set, a reloaded class that was not among the
    // constructor's classes leaves the existing translation unchanged.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
      "  if (" + fieldInterfaces + ".contains(klass)) {" +
      "    LoggerFactory.getInstance().log(\"JRebel-GlassFish: Reinitializing \" + MiscUtil.identityToString(this));" +
      "    buildNameTranslation();" +
      "  }" +
      "}"
    , ctClass));
  }
}
