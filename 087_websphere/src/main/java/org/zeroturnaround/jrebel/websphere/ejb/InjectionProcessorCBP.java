/*
 * Rewrites a WebSphere injection processor class with Javassist so that the injection bindings it
 * finds can be recorded and later replayed. process leaves any class without
 * addOrMergeInjectionBinding untouched, and otherwise adds a logger and a hasTypeChanged helper.
 * Only when the pool's InjectionProcessor declares processAllAnnotations does it also add the
 * binding maps, the JrInjectionProcessor interface, the call-site edits and the accessors.
 * Bindings found by the annotation methods are kept per class in jrBindings. A map handed in
 * through setCachedBindings is replayed by restoreBindingsForUnchangedClasses.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * This class makes WebSphere normally reinject fields on EJB reload.
 * 
 */
public class InjectionProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "addOrMergeInjectionBinding"))
      return;

    // These imports let the source strings below use short names such as Field, InjectionBinding,
    // HashMap, Logger and JrInjectionBinding when Javassist compiles them.
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.lang.annotation");
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));
    // Returns true only for a non-null binding on a Field whose non-primitive declared type cannot
    // accept the binding's injection class type, and logs the change. For example, a field retyped
    // from String to Integer while the binding still holds String gives true. Primitive fields,
    // non-field members and a null binding type all give false.
    ctClass.addMethod(CtMethod
        .make("private boolean hasTypeChanged(InjectionBinding binding, Member member) {" +
            "  if (binding != null && member instanceof Field) {" +
            "    Class expected = ((Field) member).getType();" +
            "    Class current = binding.getInjectionClassType();" +
            "    if (!expected.isPrimitive() && current != null && !expected.isAssignableFrom(current)) {" +
            "      jrLogger.info(\"Field changed from \" + current + \" to \" + expected);" +
            "      return true;" +
            "    }" +
            "  }" +
            "  return false;" +
            "}", ctClass));

    // The binding maps and replay methods are added only in this case, and getCachingPolicy keys
    // on the same flag.
    if (hasProcessAllAnnotations(cp))
      addReprocessingOfAnnotations(cp, ctClass);
  }

  private boolean hasProcessAllAnnotations(ClassPool cp) {
    // getOrNull avoids an exception when the class is not in the pool; an absent class gives
    // false.
    CtClass proc = cp.getOrNull("com.ibm.wsspi.injectionengine.InjectionProcessor");
    return proc != null && JavassistUtil.hasDeclaredMethod(proc, "processAllAnnotations");
  }

  /**
   * Wraps every addOrMergeInjectionBinding call in the given method. The original call runs first
   * and its result is kept, then an empty set is ensured for the class in $1, and a
   * JrInjectionBinding of $2 and $3 is added to it. The source refers to jrBindings, so it
   * compiles only after that field has been added.
   */
  private void addCachingOfInjectionBinding(CtMethod processClassAnnotation) throws CannotCompileException {
    processClassAnnotation.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("addOrMergeInjectionBinding".equals(m.getMethodName())) {
          m.replace("{" +
              "  $_ = $proceed($$);" +
              "  if (!jrBindings.containsKey($1)) {" +
              "    jrBindings.put($1, new HashSet());" + // So even if no bindings
              // for a class an empty
              // set is added and all
              // annotation methods on
              // that class invoked
              "  }" +
              "  ((Set) jrBindings.get($1)).add(new JrInjectionBinding($2, $3));" +
              "}");
        }
      }
    });
  }

  private void addReprocessingOfAnnotations(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Maps each Class to a Set of JrInjectionBinding, one map per processor instance.
    ctClass.addField(CtField.make("private final Map jrBindings = new HashMap();", ctClass));
    // Stays null until setCachedBindings is called; hasCachedBindings tests exactly this.
    ctClass.addField(CtField.make("private Map jrCachedBindings = null;", ctClass));
    ctClass.addInterface(cp.get(JrInjectionProcessor.class.getName()));

    // jrBindings on WebSphere are more complicated because annotations are scanned all at once before calling annotation processing
    // methods. We cannot record all bindings. Instead only annotation processing methods are recorded and what annotation was found
    // (see bindings.put()).
    // jrCachedBindings are used to fast forward annotation scanning by avoiding reflection access and guesswork. Cached bindings
    // also have to be rechecked, because field's type can change.
    ctClass.getDeclaredMethod("addOrMergeInjectionBinding").instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // Inside addOrMergeInjectionBinding, a binding found for a field whose type has since
        // changed is turned into null, so the method carries on as if none existed. The inserted
        // source names a variable member, so the instrumented method must have one in scope.
        if (methodName.equals("getInjectionBindingForAnnotation") || (methodName.equals("get") && m.getClassName().equals("java.util.Map"))) {
          m.replace("$_ = $proceed($$);" +
              "if (hasTypeChanged((InjectionBinding) $_, member)) {" +
              "  $_ = null;" +
          "}");
        }
      }
    });
    // Both class-level and member-level annotation processing are instrumented, so bindings from
    // either source land in jrBindings.
    addCachingOfInjectionBinding(ctClass.getDeclaredMethod("processClassAnnotation"));
    addCachingOfInjectionBinding(ctClass.getDeclaredMethod("processMemberAnnotation"));

    ctClass.addMethod(CtMethod.make("public void setCachedBindings(Map cachedBindings) {" +
        "  jrCachedBindings = cachedBindings;" +
    "}", ctClass));

    ctClass.addMethod(CtMethod.make("public boolean hasCachedBindings() {" +
        "  return jrCachedBindings != null;" +
    "}", ctClass));

    ctClass.addMethod(CtMethod.make("public Map getBindings() {" +
        "  return jrBindings;" +
    "}", ctClass));

    ctClass.addMethod(CtMethod.make("public Map getCachedBindings() {" +
        "  return jrCachedBindings;" +
    "}", ctClass));

    // Skips every class that is in changedClasses or absent from annotatedClasses, and replays
    // each cached member and annotation of the rest through addOrMergeInjectionBinding. Those
    // calls still pass the type check, but they are not recorded in jrBindings, because recording
    // happens only inside the two annotation methods. jrCachedBindings is dereferenced directly,
    // so setCachedBindings must come first.
    ctClass
        .addMethod(CtMethod
            .make("public void restoreBindingsForUnchangedClasses(Set changedClasses, Set annotatedClasses) {" +
                "  Set classes = jrCachedBindings.keySet();" +
                "  for (Iterator it = classes.iterator(); it.hasNext();) {" +
                "    Class clazz = (Class) it.next();" +
                "    if (changedClasses.contains(clazz) || !annotatedClasses.contains(clazz))" +
                "      continue;" +
                "    for (Iterator it = ((Set) jrCachedBindings.get(clazz)).iterator(); it.hasNext();) {" +
                "      JrInjectionBinding binding = (JrInjectionBinding) it.next();" +
                "       this.addOrMergeInjectionBinding(clazz, binding.getMember(), (Annotation) binding.getAnnotation());" +
                "    }" +
                "  }" +
                " }", ctClass));
  }

  /**
   * The generated code differs only by the processAllAnnotations flag, so cached output is keyed
   * on it.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(hasProcessAllAnnotations(cp));
  }

}
