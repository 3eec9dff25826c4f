/*
 * Rewrites an aggregate factory so it listens for reloads of its aggregate type and re-inspects
 * the aggregate model when that class changes. The class is left untouched unless it has a
 * constructor taking an AggregateModel. Otherwise it becomes a ClassEventListener with an added
 * logger and listener field. Its constructor registers the listener for aggregateBaseType, and
 * onClassEvent replaces aggregateModel with a fresh inspection of the reloaded class.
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

public class AbstractAggregateFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger(AxonPlugin.PRODUCT_PREFIX);

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception {

    CtConstructor constructor = null;
    try {
      // Only the modelling-package signature is tried. The inspection import lets the injected
      // onClassEvent name AnnotatedAggregateMetaModelFactory by its simple name.
      constructor = ctClass.getDeclaredConstructor(cp.get(new String[] {
              "org.axonframework.modelling.command.inspection.AggregateModel"}));
      cp.importPackage("org.axonframework.modelling.command.inspection");
    } catch (NotFoundException ignore) {
      log.warn("Unable to process constructor of AbstractAggregateFactory class");
      return;
    }

    // The Javassist compiler resolves simple names only through imported packages, so the
    // unqualified types in the injected source depend on these imports.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"" + AxonPlugin.PRODUCT_PREFIX + "\");", ctClass));
    ctClass.addField(CtField.make("private final ClassEventListener jrWeakCel = ClassEventListenerUtil.bindContextClassLoader(this);", ctClass));
    JavassistUtil.makeFieldPublic(ctClass, "aggregateBaseType");
    // final is removed because onClassEvent assigns aggregateModel outside a constructor, which a
    // final field does not allow.
    JavassistUtil.removeFinalModifer(ctClass, "aggregateModel");
    JavassistUtil.makeFieldPublic(ctClass, "aggregateModel");

    if (constructor != null) {
      // Inserted at the end of the constructor body, so aggregateBaseType is read after the
      // constructor's own statements have run.
      constructor.insertAfter("{" +
        "  Class clazz = aggregateBaseType;" +
        "  ReloaderFactory.getInstance().addClassReloadListener(clazz, jrWeakCel);" +
        "  jrLog.info(\"ClassEventListener = {} @ {}\", clazz, this);" +
      "}");
    }

    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" +
      "  jrLog.info(\"onClassEvent() = {} @ {}\", clazz, this);" +
      "  aggregateModel = AnnotatedAggregateMetaModelFactory.inspectAggregate(clazz);" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
      "  return 133;" +
    "}", ctClass));
  }
}
