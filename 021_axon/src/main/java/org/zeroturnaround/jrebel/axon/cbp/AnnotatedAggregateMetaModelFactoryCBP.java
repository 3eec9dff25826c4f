/*
 * Turns the aggregate meta-model factory into a reload listener for the aggregate classes it
 * models. createModel is found in its (Class, Set) or (Class) form; without either, the class is
 * left as is. Each createModel call registers the factory's listener for the class being modelled.
 * onClassEvent removes that class's entry from registry.
 */
package org.zeroturnaround.jrebel.axon.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.axon.AxonPlugin;

public class AnnotatedAggregateMetaModelFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger(AxonPlugin.PRODUCT_PREFIX);

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception {

    CtMethod createModel = null;
    try {
      // The two-argument form is tried first. Both forms take the aggregate class as their first
      // parameter, which is what the injected $1 reads.
      createModel = ctClass.getDeclaredMethod("createModel", cp.get(new String[] {"java.lang.Class", "java.util.Set"}));
    } catch (NotFoundException ignore) {
      try {
        createModel = ctClass.getDeclaredMethod("createModel", cp.get(new String[] {"java.lang.Class"}));
      } catch (NotFoundException ignore1) {
        log.warn("Unable to process method of AnnotatedAggregateMetaModelFactory class");
        return;
      }
    }

    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"" + AxonPlugin.PRODUCT_PREFIX + "\");", ctClass));
    // The listener handed to the reload registry is this wrapper from bindContextClassLoader, not
    // the factory itself.
    ctClass.addField(CtField.make("private final ClassEventListener jrWeakCel = ClassEventListenerUtil.bindContextClassLoader(this);", ctClass));

    if (createModel != null) {
      // Runs at the start of every createModel call and registers its first argument, the
      // aggregate type.
      // Repeated calls register again.
      createModel.insertBefore("{" +
          "  Class clazz = $1;" +
          "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);" +
          "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);" +
        "}");
    }

    // drop the cached model so it is rebuilt for the reloaded class
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
        "  jrLog.info(\"onClassEvent() = {} @ {}\", clazz, this);" +
        "  registry.remove(clazz);" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
        "  return 132;" +
      "}", ctClass));
  }
}
