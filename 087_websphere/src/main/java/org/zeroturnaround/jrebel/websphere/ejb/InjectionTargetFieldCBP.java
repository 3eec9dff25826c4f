/*
 * Instruments a field injection target so that, during a reload, its field is injected again only
 * when it is still null or its annotations changed. Each instance stores its field's annotations
 * at construction in jrAnnotations. jrCheckDirty compares them with earlier targets for the same
 * field name and sets jrDirty, which jrShouldInject reads and jrClear resets. inject is guarded
 * either by a prepended check or by an added override that calls super only when allowed.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.servlet.ServletReinjector;

/**
 * This class makes WebSphere normally reinject fields on EJB reload.
 * 
 */
public class InjectionTargetFieldCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage(ServletReinjector.class.getName());

    ctClass.addInterface(cp.get(JrInjectionTargetField.class.getName()));
    ctClass.addField(CtField.make("public boolean jrDirty = false;", ctClass));
    ctClass.addField(CtField.make("public Annotation[] jrAnnotations = null;", ctClass));

    // Reads the field on the target object through ivField; true when it is null or the
    // annotations were marked changed.
    ctClass.addMethod(CtNewMethod.make("public boolean jrShouldInject(Object t) {" +
        "  return ivField.get(t) == null || jrDirty;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrClear() {" +
        "  jrDirty = false;" +
    "}", ctClass));

    // Takes either a Collection or an Object array of earlier targets, and other types fail the
    // cast. Each InjectionTargetField with the same field name overwrites jrDirty, so the last
    // match decides. For example, matches that differ and then agree leave jrDirty false.
    ctClass.addMethod(CtNewMethod.make("public void jrCheckDirty(Object t) {" +
        "  Object[] a;" +
        "  if (t instanceof Collection) {" +
        "    a = ((Collection)t).toArray();" +
        "  } else {" +
        "    a = (Object[])t;" +
        "  }" +
        "  for (int i = 0; i < a.length; i++) {" +
        "    if (a[i] != null && a[i] instanceof InjectionTargetField) {" +
        "      InjectionTargetField old = (InjectionTargetField)a[i];" +
        "      if (old.ivField.getName().equals(ivField.getName())) {" +
        "        jrDirty = !Arrays.equals(old.jrAnnotations, jrAnnotations); " +
        "      }" +
        "    }" +
        "  }" +
        "}", ctClass));

    // Only the first declared constructor gets this, and it runs after that constructor's body,
    // once ivField is available.
    ctClass.getDeclaredConstructors()[0].insertAfter("jrAnnotations = ivField.getAnnotations();");

    CtMethod inject = JavassistUtil.getDeclaredMethod(ctClass, "inject", new String[] {"java.lang.Object", "javax.ejb.EJBContext"});
    // With the existing inject(Object, EJBContext), the check is prepended, so outside a reload
    // injection proceeds unchanged.
    if (inject != null) {
      inject.insertBefore("if (ServletReinjector.isReloading() && !jrShouldInject($1)) {" +
          "  return;" +
      "}");
    } else {
      // Picks the second parameter type of the added override by whether InjectionTargetContext
      // exists in the pool, so the super.inject call compiles either way.
      String context = cp.getOrNull("com.ibm.wsspi.injectionengine.InjectionTargetContext") != null ? "InjectionTargetContext" : "javax.ejb.EJBContext";
      ctClass.addMethod(CtNewMethod.make("public void inject(Object objectToInject, " + context + " targetContext)" +
          " throws InjectionException {" +
          "  if (!ServletReinjector.isReloading() || jrShouldInject($1)) {" +
          "    super.inject($1, $2);" +
          "  }" +
          "}", ctClass));
    }
  }

  /**
   * The generated signature depends on that class's presence, so the cache is keyed on it.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{
      "com.ibm.wsspi.injectionengine.InjectionTargetContext"
    });
  }
}
