/*
 * Makes each annotated aggregate instance register itself as a reload listener for its entity
 * class. Constructor shapes are tried in order: the modelling-package three-argument constructor,
 * the same shape in the commandhandling.model packages, then a pair with and without a leading
 * Object. If none matches, a warning is logged and nothing changes. The class then implements
 * ClassEventListener with an added logger and listener field, and each matched constructor
 * registers the listener for inspector.entityClass().
 */
package org.zeroturnaround.jrebel.axon.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.axon.AxonPlugin;

public class AnnotatedAggregateCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger(AxonPlugin.PRODUCT_PREFIX);

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception {

    // Only one layout's constructors end up non-null: either constructor2 for one of the
    // three-argument shapes, or constructor1a and constructor1b together.
    CtConstructor constructor1a = null, constructor1b = null, constructor2 = null;
    try {
      constructor2 = ctClass.getDeclaredConstructor(cp.get(new String[] {
        "org.axonframework.modelling.command.inspection.AggregateModel",
        "org.axonframework.eventhandling.EventBus",
        "org.axonframework.modelling.command.RepositoryProvider"}));
    } catch (NotFoundException ignore) {
      try {
        constructor2 = ctClass.getDeclaredConstructor(cp.get(new String[] {
                "org.axonframework.commandhandling.model.inspection.AggregateModel",
                "org.axonframework.eventhandling.EventBus",
                "org.axonframework.commandhandling.model.RepositoryProvider"}));
      } catch (NotFoundException ignore1) {
        try {
          constructor1a = ctClass.getDeclaredConstructor(cp.get(new String[] {
            "java.lang.Object",
            "org.axonframework.commandhandling.model.inspection.AggregateModel",
            "org.axonframework.eventhandling.EventBus"}));
          // If the Object-first constructor exists but this one does not, the lookup throws and
          // process returns without edits, so the pair is patched together or not at all.
          constructor1b = ctClass.getDeclaredConstructor(cp.get(new String[] {
            "org.axonframework.commandhandling.model.inspection.AggregateModel",
            "org.axonframework.eventhandling.EventBus"}));
        } catch (NotFoundException ignore2) {
          log.warn("Unable to process constructor of AnnotatedAggregate class");
          return;
        }
      }
    }

    // No inspection package is imported, because the injected code reaches the model only through
    // the inspector field and never names its type.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"" + AxonPlugin.PRODUCT_PREFIX + "\");", ctClass));
    // The field initializer runs before the constructor body, so jrWeakCel is already set when the
    // appended constructor code passes it to addClassReloadListener.
    ctClass.addField(CtField.make("private final ClassEventListener jrWeakCel = ClassEventListenerUtil.bindContextClassLoader(this);", ctClass));

    if (constructor1a != null && constructor1b != null) {
      constructor1a.insertAfter("{" +
              "  Class clazz = inspector.entityClass();" +
              "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);" +
              "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);" +
              "}");
      constructor1b.insertAfter("{" +
              "  Class clazz = this.inspector.entityClass();" +
              "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);" +
              "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);" +
              "}");
    }
    // Code is inserted after the constructor body. Each constructed aggregate adds one more
    // listener registration.
    if (constructor2 != null) {
      constructor2.insertAfter("{" +
              "  Class clazz = this.inspector.entityClass();" +
              "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);" +
              "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);" +
              "}");
    }

    // A reload event here only produces a log line naming the class and this aggregate instance;
    // no state is touched.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
            "  jrLog.info(\"onClassEvent() = {} @ {}\", clazz, this);" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
            "  return 127;" +
            "}", ctClass));
  }
}
