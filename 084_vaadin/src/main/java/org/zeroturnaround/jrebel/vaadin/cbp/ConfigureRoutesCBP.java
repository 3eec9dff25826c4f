package org.zeroturnaround.jrebel.vaadin.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.vaadin.JrRouteModel;

/**
 * Not present in all versions of Vaadin but needs to be implemented if present
 * so that the RouteModel is cleaned properly
 */
public class ConfigureRoutesCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * The method returns early when either the routeModel field or RouteModel.clear is missing.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "routeModel") || !JavassistUtil.hasDeclaredMethod(cp, "com.vaadin.flow.router.internal.RouteModel", "clear")) {
      return;
    }
    cp.importPackage(JrRouteModel.class.getName());

    // Added code runs after the original clear. The cast only works once RouteModelCBP has added
    // JrRouteModel to RouteModel.
    ctClass.getDeclaredMethod("clear")
      .insertAfter("{"
        + "  JrRouteModel routeModel = (JrRouteModel) getRouteModel();"
        + "  routeModel.jrClear();"
        + "  getTargetRouteModelMap().clear();}");
  }

  /**
   * The cache key follows whether RouteModel declares clear, so bytecode cached for one Vaadin
   * layout is never reused for the other.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(JavassistUtil.hasDeclaredMethod(cp, "com.vaadin.flow.router.internal.RouteModel", "clear"));
  }
}
