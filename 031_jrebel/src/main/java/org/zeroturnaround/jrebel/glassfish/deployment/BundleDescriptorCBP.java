/*
 * Lets a bundle descriptor remember the archivist that read it, replay that annotation read on
 * request, and clear cached injection data on class reloads. jrSetArchivist stores the archivist
 * and its data map in two added fields. jrReinitialize passes that map back to the archivist's
 * rereadAnnotations, and does nothing while no archivist has been set. Each constructor that calls
 * super registers the new instance as a class reload listener, and its onClassEvent empties
 * injectionInfos.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrArchivist;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrBundleDescriptor;

public class BundleDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment.archivist");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.deployment.common");

    ctClass.addInterface(cp.get(JrBundleDescriptor.class.getName()));
    // Both fields are transient, so Java serialization of the descriptor skips them and they come
    // back null after deserialization, which makes jrReinitialize a no-op.
    ctClass.addField(CtField.make("protected transient " + JrArchivist.class.getName() + " __archivist;", ctClass));
    ctClass.addField(CtField.make("protected transient Map __archivistData;", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetArchivist("+ JrArchivist.class.getName() + " archivist, Map archivistData) {" +
        		"Logger log = LoggerFactory.getLogger(\"GlassFish-BundleDescriptor\");" +
        		"log.info(\"Setting Archivist for bundle: {}\", getName());" +
        		"__archivist = archivist;" +
        		"__archivistData = archivistData;" +
        		"}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize() {" +
            "if (__archivist != null) {" +
            		"Logger log = LoggerFactory.getLogger(\"GlassFish-BundleDescriptor\");" +
            		"log.info(\"Rereading annotations for bundle: \" + getName() + \" \" + MiscUtil.identityToString(this));" +
            		"__archivist.rereadAnnotations(__archivistData);" +
            	"}}", ctClass));

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // Only constructors that call super get the registration; constructors that delegate to
    // this(...) are skipped, so one construction registers the instance once. The listener is
    // passed as a WeakReference to the instance, not the instance itself.
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; ++i) {
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }
    // Reports a priority one hundred above the PRIORITY_DEFAULT constant of ClassEventListener.
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
            "return PRIORITY_DEFAULT + 100;" +
            "}",
        ctClass)
    );
    // Every class event, whatever its type or class, empties injectionInfos.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
            "injectionInfos.clear();" +
            "}",
        ctClass)
    );

    // The injectables method has one of two names; if neither exists, the second lookup's
    // NotFoundException propagates out of process.
    CtMethod processInjectables;
    try {
      processInjectables = ctClass.getDeclaredMethod("addJndiNameEnvironmentInjectables");
    } catch (NotFoundException e) {
      processInjectables = ctClass.getDeclaredMethod("getInjectableResources");
    }
    // Each addAll call inside that method is wrapped in a synchronized block on its argument ($1),
    // so the copy runs while holding the lock of the source collection. $_ keeps the original
    // return value.
    processInjectables.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("addAll".equals(m.getMethodName())) {
          m.replace(
              "synchronized ($1) {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }

    });
  }

}
