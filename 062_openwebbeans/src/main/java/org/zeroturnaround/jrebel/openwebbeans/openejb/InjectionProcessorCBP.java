/*
 * Rewrites an injection-processor class so that an existing object can be rebuilt in place instead
 * of replaced. It copies `construct` into a public `jrReconstruct(Object)`. In that copy, each
 * `create` call either proceeds as before or, when no supplied instance is set, sets properties on
 * the passed object and returns it. Classes with a `bindings` field also get a dirty flag, set by
 * class events. They also get a `jrReconstruct(Map, Collection)` that swaps bindings and
 * injections, then reruns that copy on the current instance.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InjectionProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrInjectionProcessor.class.getName()));
    
    ctClass.addField(CtField.make(
        "private final Logger jrLogger = LoggerFactory.getLogger(\"OpenEjb\");", ctClass));

    CtMethod m = ctClass.getDeclaredMethod("construct");
    // The copy is added before it is changed, so every later edit applies only to `jrReconstruct`
    // and leaves `construct` unchanged.
    CtMethod copyMethod = CtNewMethod.copy(m, "jrReconstruct", ctClass, null);
    ctClass.addMethod(copyMethod);
    copyMethod.setModifiers(Modifier.PUBLIC);
    copyMethod.addParameter(cp.get(Object.class.getName()));
    // The local must be declared before `insertBefore` refers to it, and the edited `create` calls
    // below read it too.
    copyMethod.addLocalVariable("__instance", cp.get(Object.class.getName()));
    
    copyMethod.insertBefore(OpenEjbReloader.class.getName() + ".enterReinject();"
      + "__instance = $1;");
    copyMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("create".equals(m.getMethodName())) {
          m.replace(""
            + "if (this.suppliedInstance != null) {"
            + "  $_ = $proceed($$);"
            + "}"
            + "else {"
              /* Properties are set on the existing instance instead of creating a new one. */
            + "  $0.setProperties(__instance);"
            + "  $_ = __instance;"
            + "}");
        }
      }
    });
    // The `true` argument makes this run as a finally block, so `exitReinject` still pairs with
    // `enterReinject` when the body throws.
    copyMethod.insertAfter(OpenEjbReloader.class.getName() + ".exitReinject();", true);
    
    implementReconstructingFromBindingsAndInjections(cp, ctClass);
  }

  private void implementReconstructingFromBindingsAndInjections(ClassPool cp, CtClass ctClass) 
      throws CannotCompileException, NotFoundException {
    if (JavassistUtil.hasDeclaredField(ctClass, "bindings")) {
      // The field is `volatile` so that `isDirty` on any thread sees a write made by
      // `onClassEvent`.
      ctClass.addField(CtField.make("private volatile boolean dirty;", ctClass));
      ctClass.addField(CtField.make("private final Class jrClass;", ctClass));

      ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

      ctClass.addMethod(CtNewMethod.make(
          "public void onClassEvent(int event, Class klass) throws Exception {"
          + "  dirty = true;"
          + "} ", ctClass));
      ctClass.addMethod(CtNewMethod.make(
          "public int priority() {"
          + "  return ClassEventListener.PRIORITY_DEFAULT;"
          + "} ", ctClass));
      ctClass.addMethod(CtNewMethod.make(
          "public boolean isDirty() {"
          + "  return dirty;"
          + "} ", ctClass));

      CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      for (CtConstructor c : constructors) {
        // This skips constructors that delegate to `this(...)`, so each object runs the
        // registration once, in the constructor that calls super.
        if (c.callsSuper()) {
          // `jrClass` is set and a listener is registered only for a non-null class that
          // `ReloaderFactory` reports as reloadable; otherwise `jrClass` stays null and `dirty` is
          // only ever cleared.
          String body =
             "if (klass != null && ReloaderFactory.getInstance().isReloadableClass(klass)) {"
            + "  jrClass = klass;"
            + "  ReloaderFactory.getInstance().addHierarchyReloadListener(jrClass, WeakUtil.weakCEL(this));"
            + "} else {"
            + "  jrClass = null;"
            + "}";
          
          if (c.getParameterTypes().length > 0 
              && c.getParameterTypes()[0].getName().equals("java.lang.Object")) {
            /* Constructor taking the instance */
            c.insertAfter("Class klass = $1.getClass();" + body);
          }
          // `insertAfter` runs after the original body, so it reads `beanClass` only after that
          // body has assigned it.
          if (c.getParameterTypes().length > 0 
              && c.getParameterTypes()[0].getName().equals("java.lang.Class")) {
            /* Constructor taking the bean class */
            c.insertAfter("Class klass = beanClass;" + body);
          }
        }
      }
      
      // Bindings and injections are replaced before the rebuild so the rerun construct sees the
      // new sets. `instance` is nulled but passed on, so properties are set on the old object.
      // `dirty` is cleared only after success, which means a throw leaves it true.
      ctClass.addMethod(CtNewMethod.make(
          "public void jrReconstruct(Map newBindings, Collection newInjections) {"
          + "  jrLogger.info(\"Reconstructing InjectionProcessor for \" + MiscUtil.identityToString(instance));"
          + "  this.bindings.clear();"
          + "  this.bindings.putAll(newBindings);"
          + "  this.injections.clear();"
          + "  this.injections.addAll(newInjections);"
          + "  Object inst = this.instance;"
          + "  this.instance = null;"
          + "  jrReconstruct(inst);"
          + "  dirty = false;"
          + "}", ctClass));
    } else {
      // Without `bindings`, both methods are still added as stubs, and `isDirty` always answers
      // false.
      ctClass.addMethod(CtNewMethod.make(
          "public void jrReconstruct(Map newBindings, Collection newInjections) {"
          + "  }", ctClass));
      ctClass.addMethod(CtNewMethod.make(
          "public boolean isDirty() {"
          + "  return false;"
          + "} ", ctClass));
    }
  }
}
