/*
 * Rewrites the serializable-subclass generator so that, when a bean's base class is reloadable,
 * the generator listens for reloads of that base class and regenerates the subclass as a
 * reloadable class. Super-calling constructors register the listener and set reloadable.
 * onClassEvent sets regenerating around generateSerializableSubclass, and while that flag is set
 * the method's loadClass calls throw ClassNotFoundException, so the subclass is defined again
 * rather than found. Definition goes through jrDefineClass, either at the start of makeClass or,
 * when makeClass is absent, via JrClassDefinerHolder set around doPrivileged and defineClass
 * calls.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrClassDefiner;

/**
 * Regenerates the serializable bean subclass when its base class is reloaded.
 */
public class AsmSerializableBeanGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.glassfish.util");
    cp.importPackage("java.security.ProtectionDomain");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrClassDefiner.class.getName()));
    // reloadable becomes true only in a constructor, when the base class is reloadable, and goes
    // back to false when defineReloadableClass returns null.
    ctClass.addField(CtField.make("private boolean reloadable = false;", ctClass));
    ctClass.addField(CtField.make("private boolean regenerating = false;", ctClass));

    // Uses superClass when the class declares that field and baseClass otherwise; the chosen name
    // is spliced into the constructor code below.
    String baseClassFieldName = JavassistUtil.hasDeclaredField(ctClass, "superClass") ? "superClass" : "baseClass";

    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor c = ctors[i];
      // Only constructors that call super get the hook, so a this(...) chain registers the
      // listener once per object, not once per constructor.
      if (c.callsSuper()) {

        // If the super class is reloadable we make this reloadable too
        c.insertAfter(
                "{"
                        + "  if (ReloaderFactory.getInstance().isReloadableClass(" + baseClassFieldName + ")) {"
                        + "    reloadable = true;"
                        + "    ReloaderFactory.getInstance().addHierarchyReloadListener(" + baseClassFieldName + ", " + ClassLoaderLocalUtil.class.getName()+".bind((ClassEventListener) this, " + baseClassFieldName + ")" + ");"
                        + "  }"
                        + "}"
        );
      }
    }

    // The listener priority is PRIORITY_CORE minus 100, and onClassEvent passes this same value to
    // blockReloadListeners.
    ctClass.addMethod(CtNewMethod.make(
            "public int priority() {"
                    + "  return ClassEventListener.PRIORITY_CORE - 100;"
                    + "}",
            ctClass
    ));

    // On a class event the serializable subclass is generated again;
    // while regenerating, loadClass fails so that the class gets defined anew
    CtMethod m = CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
            "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
            "  if (reloadable) {" +
            "    regenerating = true;" +
            "    try {" +
            "      generateSerializableSubclass();" +
            "    } finally {" +
            "      regenerating = false;" +
            "    }" +
            "  }" +
            "}", ctClass);

    ctClass.addMethod(m);
    // Each loadClass call inside generateSerializableSubclass is wrapped: while regenerating is
    // true it throws before loading anything, otherwise the original call runs with the same
    // arguments and result.
    ctClass.getDeclaredMethod("generateSerializableSubclass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadClass".equals(m.getMethodName())) {
          m.replace(
                  "{"
                          + "  if (regenerating) throw new ClassNotFoundException();"
                          + "  $_ = $proceed($$);"
                          + "}"
          );
        }
      }
    });

    // A null result means the caller should define the class itself: this happens when the bean is
    // not reloadable, or when defineReloadableClass returns null, which also clears reloadable so
    // later definitions skip this path.
    ctClass.addMethod(CtNewMethod.make(
            "public Class jrDefineClass(ClassLoader loader, String className, byte[] classData, ProtectionDomain protectionDomain) {" +
                    "  Class clazz = null;" +
                    "  if (reloadable) {" +
                    "    clazz = IntegrationFactory.getInstance().defineReloadableClass(loader, className, classData, protectionDomain, false);" +
                    "    if (clazz == null) {" +
                    "      reloadable = false;" +
                    "    }" +
                    "  }" +
                    "  return clazz;" +
                    "}",
            ctClass
    ));

    // JavassistUtil.getDeclaredMethod yields null when makeClass is not declared, which selects
    // the holder-based path below.
    CtMethod makeClass = JavassistUtil.getDeclaredMethod(ctClass, "makeClass");
    if (makeClass != null) {
      // makeClass arguments are reordered for jrDefineClass as loader $4, name $1, bytes $2,
      // domain $3; a non-null class returns at once and the original body is skipped.
      makeClass.insertBefore(
              "{" +
                      "  Class clazz = jrDefineClass($4, $1, $2, $3);" +
                      "  if (clazz != null) {" +
                      "    return clazz;" +
                      "  }" +
                      "}"
      );

    } else {
      // For each doPrivileged or defineClass call, this object is published through
      // JrClassDefinerHolder before the call and cleared in finally, so the holder is reset even
      // when the call throws.
      ctClass.getDeclaredMethod("generateSerializableSubclass").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Proxy AccessController calls
          if (m.getMethodName().equals("doPrivileged") || m.getMethodName().equals("defineClass")) {
            m.replace(
                    "{" +
                            "  try {" +
                            "    JrClassDefinerHolder.setJrClassDefiner(this);" +
                            "    $_ = $proceed($$);" +
                            "  } finally {" +
                            "    JrClassDefinerHolder.setJrClassDefiner(null);" +
                            "  }" +
                            "}"
            );
          }
        }
      });
    }

  }
}
