/*
 * Turns each instance of the patched stub class into a class-reload listener. Constructors
 * register the instance weakly with the reloader. When the instance's own class is reloaded, it
 * calls the class's initialize(classData, handler) again.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CodegenStubBaseCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process (ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    // register every new instance as a class reload listener
    CtConstructor[] cs = ctClass.getDeclaredConstructors ();
    for (int i = 0; i < cs.length; i++) {
      // insertAfter runs after the constructor body finishes, so only a fully built object is
      // registered. The WeakReference does not by itself keep the stub reachable.
      cs [i].insertAfter ("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));");
    }
    
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // Compares against the runtime class, so an instance reacts only to reloads of its own exact
    // class, not of superclasses or other stubs.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
      "  if (klass.equals(getClass())) {" +
      "    Logger log = LoggerFactory.getInstance();" +
      "    if (log.isTraceEnabled())" +
      "      log.trace(\"JRebel-GlassFish: Reinitializing \" + MiscUtil.identityToString(this));" +
      "    initialize(classData, handler);" +
      "  }" +
      "}"
    , ctClass));
  }
}
