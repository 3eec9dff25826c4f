/*
 * Makes an aggregate repository listen for reloads of its aggregate class and rebuild
 * aggregateModel from it. process tries constructor signatures for three package layouts in turn
 * and remembers which one matched. That choice decides which field supplies the aggregate class
 * and which inspector onClassEvent calls. The class then implements ClassEventListener, gains a
 * logger and listener field, and loses final on aggregateModel so onClassEvent can reassign it.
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
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.axon.AxonPlugin;

public class AbstractRepositoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger(AxonPlugin.PRODUCT_PREFIX);

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception {

    // constructor2 holds the single-constructor layouts. constructor1a and constructor1b hold the
    // layout where a Class constructor and a Class-plus-ParameterResolverFactory constructor must
    // both be patched.
    CtConstructor constructor1a = null, constructor1b = null, constructor2 = null;
    try {
      constructor2 = ctClass.getDeclaredConstructor(cp.get(new String[] {
              "org.axonframework.modelling.command.AbstractRepository$Builder"}));
      cp.importPackage("org.axonframework.modelling.command.inspection");
    } catch (NotFoundException ignore) {
      try {
        constructor2 = ctClass.getDeclaredConstructor(cp.get(new String[] {
                "org.axonframework.commandhandling.model.inspection.AggregateModel"}));
        cp.importPackage("org.axonframework.commandhandling.model.inspection");
      } catch (NotFoundException ignore1) {
        // Both constructors are required. If only the Class one exists, the second lookup throws,
        // the warning is logged and process returns before any edit.
        try {
          constructor1a = ctClass.getDeclaredConstructor(cp.get(new String[] {"java.lang.Class"}));
          constructor1b = ctClass.getDeclaredConstructor(cp.get(new String[] {"java.lang.Class",
                  "org.axonframework.messaging.annotation.ParameterResolverFactory"}));
          cp.importPackage("org.axonframework.commandhandling.model.inspection");
        } catch (NotFoundException ignore2) {
          log.warn("Unable to process constructor AbstractRepository class");
          return;
        }
      }
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"" + AxonPlugin.PRODUCT_PREFIX + "\");", ctClass));
    ctClass.addField(CtField.make("private final ClassEventListener jrWeakCel = ClassEventListenerUtil.bindContextClassLoader(this);", ctClass));
    JavassistUtil.removeFinalModifer(ctClass, "aggregateModel");

    // In this layout the aggregate class comes from this.aggregateType, and both constructors
    // register the same jrWeakCel.
    if (constructor1a != null && constructor1b != null) {
      constructor1a.insertAfter("{" +
              "  Class clazz = this.aggregateType;" +
              "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);" +
              "}");
      constructor1b.insertAfter("{" +
              "  Class clazz = this.aggregateType;" +
              "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);" +
              "}");
    }
    if (constructor2 != null) {
      // Here the class comes from aggregateModel.entityClass(), read at the end of the constructor
      // body after its own statements have run.
      constructor2.insertAfter("{" +
              "  Class clazz = this.aggregateModel.entityClass();" +
              "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);" +
              "}");
    }

    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
            "  aggregateModel = " + (constructor1a != null ? "ModelInspector" : "AnnotatedAggregateMetaModelFactory") + ".inspectAggregate(clazz);" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
            "  return 126;" +
            "}", ctClass));
  }
}
