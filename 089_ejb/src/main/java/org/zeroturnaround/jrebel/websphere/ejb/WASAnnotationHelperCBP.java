/*
 * Makes an annotation helper re-inject objects it has injected once their class is reloaded.
 * inject(boolean, Object) records each reloadable argument in a per-class weak set and registers
 * the instance's listener for that class. On a class event, onClassEvent calls inject(false, obj)
 * again for every recorded object with jrReInject set. In that mode, inner inject calls taking an
 * InjectionTarget proceed only when the target field currently holds null. doPreDestroy is wrapped
 * to record the class being destroyed, and onClassEvent ignores events for that class. When
 * inject(boolean, Object) is absent, the class is left untouched.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WASAnnotationHelperCBP extends JavassistClassBytecodeProcessor {

  private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // This lookup only tests that the method exists; any failure ends processing before any
      // change is made.
      ctClass.getDeclaredMethod("inject", cp.get(new String[] {"boolean",  (objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass).getName()}));
    } catch (Exception e) {
      return;//no inject(boolean, Object) method, nothing to do
    }

    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));
    // Maps each reloadable class to the set of objects injected for it, with weak keys and
    // synchronized access.
    ctClass.addField(CtField.make("public final Map jrInjectMonitor = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // Final, so it is assigned in the constructors below.
    ctClass.addField(CtField.make("public final ClassEventListener jrWeakListener;", ctClass));
    // True only while onClassEvent is re-injecting; it switches the edited inject calls into
    // fill-only-null mode.
    ctClass.addField(CtField.make("public boolean jrReInject = false;", ctClass));
    // Holds the argument's class only for the duration of a doPreDestroy call.
    ctClass.addField(CtField.make("public Class doPreDestroyOn = null;", ctClass));

    implementClassEventListener(ctClass, cp);

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Constructors that delegate through this(...) are skipped, because the delegated
      // constructor already assigns the final field.
      if (constructor.callsSuper()) {
        constructor.insertAfter("jrWeakListener = WeakUtil.weakCEL($0);");
      }
    }
    // The set for a class is created under a second check while holding the map's lock, so
    // concurrent first calls for the same class end up sharing one set. The listener is registered
    // once for each newly seen object, not once per class. Example: three distinct objects of one
    // class lead to three addClassReloadListener calls with the same jrWeakListener.
    ctClass.getDeclaredMethod("inject", cp.get(new String[] {"boolean",    (objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass).getName()})).insertBefore(
            "Class klass = ($2 != null) ? $2.getClass() : null;" +
            "if (ReloaderFactory.getInstance().isReloadableClass(klass)) {" +
            "  Set s = (Set) jrInjectMonitor.get(klass);" +
            "  if (s == null) {" +
            "    synchronized (jrInjectMonitor) {" +
            "      s = (Set) jrInjectMonitor.get(klass);" +
            "      if (s == null) {" +
            "        jrInjectMonitor.put(klass, Collections.synchronizedSet(WeakUtil.createWeakHashSet()));" +
            "        s = (Set) jrInjectMonitor.get(klass);" +
            "      }" +
            "    }" +
            "  }" +
            "  if (!s.contains($2)) {" +
            "    ReloaderFactory.getInstance().addClassReloadListener(klass, jrWeakListener);" +
            "    s.add($2);" +
            "  }"+
            "}");

    // Matches only calls named inject whose second parameter type is a subtype of InjectionTarget.
    ExprEditor expr = new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        try {
          if (m.getMethodName().equals("inject") && m.getMethod().getParameterTypes()[1].subtypeOf(cp.get("com.ibm.wsspi.injectionengine.InjectionTarget"))) {
          // During re-injection, the field is looked up with getDeclaredField on the object's own
          // runtime class and read reflectively, and injection proceeds only when that field is
          // null. Any exception, such as a member declared in a superclass, is swallowed and
          // leaves that target uninjected. Outside re-injection the original call runs unchanged.
          m.replace(
                  "if (jrReInject) {" +
                  "  try {" +
                  "    Field f = $1.getClass().getDeclaredField($2.getMember().getName());" +
                  "    f.setAccessible(true);" +
                  "    Object o = f.get($1);" +
                  "    if (o == null) {" +
                  "      $_ = $proceed($$);" +
                  "    } else if (jrLogger.isEnabled()) {" +
                  "      jrLogger.log(\"Skiping injection of \"+$2.getMember().getName()+\" on \"+MiscUtil.identityToString($1));" +
                  "    }" +
                  "  } catch (Exception e) {" +
                  "  }" +
                  "} else {" +
                  "  $_ = $proceed($$);" +
                  "}");
            jrLogger.log("inject of inject transformed");
          }
        } catch (Exception e) {
          if (jrLogger.isEnabled()) {
            jrLogger.log("Transforming inject failed:" + e.getMessage());
            jrLogger.error(e);
          }
        }
      }
    };
    ctClass.getDeclaredMethod("inject", cp.get(new String[] {"boolean",    (objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass).getName()})).instrument(expr);

    try {
      // The three-argument inject variant receives the same edit when it exists, and its absence
      // is ignored.
      ctClass.getDeclaredMethod("inject", cp.get(new String[] {"boolean",  (objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass).getName(),  (classClass == null ? classClass = classForName("java.lang.Class") : classClass).getName()})).instrument(expr);
    } catch (Exception e) {
      //the inject(boolean, Object, Class) variant is optional
    }

    // The original body moves to __doPreDestroy. The new body sets doPreDestroyOn to the
    // argument's class, or leaves it unchanged when the argument is null, and resets it to null in
    // the finally block even when __doPreDestroy throws.
    CtMethod origMethod = ctClass.getDeclaredMethod("doPreDestroy");
    ctClass.addMethod(CtNewMethod.copy(origMethod, "__doPreDestroy", ctClass, null));
    origMethod.setBody(
            "{" +
            "  try {" +
            "    if ($1 != null)" +
            "      doPreDestroyOn = $1.getClass();" +
            "    __doPreDestroy($$);" +
            "  } finally {" +
            "    doPreDestroyOn = null;" +
            "  }" +
            "}");
  }

  /**
   * Class objects cached on first use by classForName.
   */
  static Class objectClass;
  static Class classClass;
  static Class classEventListenerClass;

  private void implementClassEventListener(CtClass ctClass, ClassPool cp) throws Exception {
    ctClass.addInterface(cp.get((classEventListenerClass == null ? classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass).getName()));
    // A fixed priority of -1, while the reference-context listener uses 1.
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
            "   return -1; " +
            "}", ctClass));

    // The set is copied while holding its own lock, which a synchronized set requires for
    // iteration, so inject runs on a snapshot without holding that lock. Example: a set with two
    // objects produces two inject(false, obj) calls, and jrReInject is reset in the finally block
    // even when one of them throws.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
            "  if (doPreDestroyOn == klass)" +
            "    return;" +
            "  final Set ms = (Set) jrInjectMonitor.get(klass);" +
            "  final Set s = new HashSet();" +
            "  synchronized (ms) {" +
            "    s.addAll(ms);" +
            "  }" +
            "  if (jrLogger.isEnabled()) " +
            "     jrLogger.log(\"Reload \"+eventType+\" on class \"+klass+\", Reinjecting all \"+s.size()+\" instances\");" +
            "  try {" +
            "    jrReInject = true;" +
            "    for (Iterator it = s.iterator(); it.hasNext(); )" +
            "      inject(false, it.next());" +
            "  } finally {" +
            "    jrReInject = false;" +
            "  }" +
            "}", ctClass));
  }

  /**
   * The checked ClassNotFoundException is rethrown as a NoClassDefFoundError with the original
   * exception as its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
