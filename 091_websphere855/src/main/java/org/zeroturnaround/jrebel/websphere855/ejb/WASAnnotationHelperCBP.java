/*
 * Rewrites the server's annotation injection helper with Javassist so that objects it injected are
 * injected again after their class is reloaded. process adds tracking fields, makes the helper its
 * own class event listener, and binds a weak listener in each constructor that calls super. It
 * also makes inject record every reloadable target by class and register for reloads the first
 * time it sees that target. On a reload event, onClassEvent sets jrReInject and calls inject again
 * on each recorded instance, and the rewritten inner inject calls then fill only fields that are
 * still null. doPreDestroy is wrapped so that it records the class being destroyed, and events for
 * that class are ignored while it runs.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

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

/**
 * Every edit happens in process, and the fields are added first because the source snippets
 * compiled later refer to them by name.
 */
public class WASAnnotationHelperCBP extends JavassistClassBytecodeProcessor {

  /**
   * Used at transform time by the expression editor; the target class is given its own logger
   * field with the same name.
   */
  final private static Logger jrLogger = LoggerFactory.getLogger("WebSphere855-EJB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // getDeclaredMethod throws if the class has no inject(boolean, Object), which stops the whole
    // transformation before the class is changed.
    final CtMethod inject = ctClass.getDeclaredMethod("inject", cp.get(new String[]{"boolean", loadClass("java.lang.Object").getName()}));

    // These imports let the snippets use short names such as Map, Field, ReloaderFactory, WeakUtil
    // and MiscUtil.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere855-EJB\");", ctClass));
    // Maps each reloadable injected class to a synchronized weak set of its instances, so neither
    // the keys nor the recorded objects are kept alive by this map.
    ctClass.addField(CtField.make("public final Map jrInjectMonitor = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // A blank final set only by constructors that call super; a constructor that delegates through
    // this() gets it from the one it calls.
    ctClass.addField(CtField.make("public final ClassEventListener jrWeakListener;", ctClass));
    // True only while onClassEvent is re-running inject; it switches the rewritten inner inject
    // calls into skip-if-set mode.
    ctClass.addField(CtField.make("public boolean jrReInject = false;", ctClass));
    // The class whose preDestroy is running, or null; onClassEvent returns at once for this class.
    ctClass.addField(CtField.make("public Class doPreDestroyOn = null;", ctClass));

    // add reloadListener that will recall inject with same object
    implementClassEventListener(ctClass, cp);


    // Only constructors that call super receive the binding, so each instance assigns
    // jrWeakListener exactly once.
    CtConstructor[] cnstrs = ctClass.getConstructors();
    for (int i = 0; i < cnstrs.length; i++) {
      CtConstructor csnstr = cnstrs[i];
      if (csnstr.callsSuper()) {
        // The helper ($0) is passed to bindContextClassLoader, and the value it returns is the
        // listener that inject registers for each class, not the helper itself.
        csnstr.insertAfter("jrWeakListener = " + loadClass("org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil").getName() + ".bindContextClassLoader($0);");
      }
    }

    // On Inject objects start listening for reloads
    ctClass.getDeclaredMethod("inject", cp.get(new String[]{"boolean", loadClass("java.lang.Object").getName()}))
      .insertBefore("Class klass = ($2 != null) ? $2.getClass() : null;" +
                    "if (ReloaderFactory.getInstance().isReloadableClass(klass)) {" +
                    "  Set s = null;" +
                    "  synchronized (jrInjectMonitor) {" +
                    "    s = (Set) jrInjectMonitor.get(klass);" +
                    "    if (s == null) {" +
                    "      jrInjectMonitor.put(klass, Collections.synchronizedSet(WeakUtil.createWeakHashSet()));" +
                    "      s = (Set) jrInjectMonitor.get(klass);" +
                    "    }" +
                    "  }" +
                    "  if (!s.contains($2)) {" +
                    "    ReloaderFactory.getInstance().addClassReloadListener(klass, jrWeakListener);" +
                    "    s.add($2);" +
                    "  }" +
                    "}");

    // Rewrites calls to an inject method whose second parameter is an InjectionTarget. During a
    // re-injection, the member's field on $1 is read by reflection: if it is null the call
    // proceeds, and if it is not null the call is logged and skipped. Outside re-injection the
    // call proceeds unchanged. A reflection failure, for example a member that is not a field
    // declared directly on $1's class, skips that injection silently.
    ExprEditor expr = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        try {
          if (m.getMethodName().equals("inject") && m.getMethod()
            .getParameterTypes()[1].subtypeOf(cp.get("com.ibm.wsspi.injectionengine.InjectionTarget"))) {
            m.replace("if (jrReInject) {" +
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
          // A call that cannot be inspected or rewritten is logged and left as it was, and the
          // editor goes on to the remaining calls.
          if (jrLogger.isEnabled()) {
            jrLogger.log("Transforming inject failed:" + e.getMessage());
            jrLogger.error(e);
          }
        }
      }
    };
    // Skip existing injections if object is actually just re-injecting
    inject.instrument(expr);
    // The three-argument inject(boolean, Object, Class) gets the same rewrite if it exists; if it
    // does not, processing goes on.
    try {
      ctClass.getDeclaredMethod("inject",
                                cp.get(new String[]{"boolean", loadClass("java.lang.Object").getName(),
                                                    loadClass("java.lang.Class").getName()}))
        .instrument(expr);
    } catch (Exception e) {
      // IGNORED
    }

    // make sure we never inject while doing preDestroy of object
    final CtMethod origMethod = ctClass.getDeclaredMethod("doPreDestroy");
    // The original body is kept as __doPreDestroy, and doPreDestroy becomes a wrapper that calls
    // it.
    ctClass.addMethod(CtNewMethod.copy(origMethod, "__doPreDestroy", ctClass, null));
    // The finally clause clears doPreDestroyOn even if preDestroy throws; a null argument leaves
    // it null, so no event is suppressed in that case.
    origMethod.setBody("{" +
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
   * Adds a priority of -1 and an onClassEvent method to the helper, which makes the helper itself
   * a ClassEventListener.
   */
  private void implementClassEventListener(CtClass ctClass, ClassPool cp) throws Exception {
    ctClass.addInterface(cp.get(loadClass("org.zeroturnaround.javarebel.ClassEventListener").getName()));

    final String priority = "public int priority() {   return -1; }";
    ctClass.addMethod(CtNewMethod.make(priority, ctClass));

    // The live weak set is copied under its own lock so that iterating does not race with inject
    // adding to it. Because each re-run inject(false, o) finds o already in the set, no listener
    // is registered twice. For example, three recorded instances of a reloaded class lead to three
    // inject calls, all made with jrReInject true, which finally resets to false.
    final String onClassEvent = "public void onClassEvent(int eventType, Class klass) {" +
                                "  if (doPreDestroyOn == klass)" +
                                "    return;" +
                                "  Set live = (Set) jrInjectMonitor.get(klass);" +
                                "  Set s = null;" +
                                "  synchronized (live) {" +
                                "    s = new HashSet(live);" +
                                "  }" +
                                "  if (jrLogger.isEnabled()) " +
                                "    jrLogger.log(\"Reload \"+eventType+\" on class \"+klass+\", Reinjecting all \"+s.size()+\" instances\");" +
                                "  try {" +
                                "    jrReInject = true;" +
                                "    for (Iterator it = s.iterator(); it.hasNext(); )" +
                                "      inject(false, it.next());" +
                                "  } finally {" +
                                "    jrReInject = false;" +
                                "  }" +
                                "}";
    ctClass.addMethod(CtNewMethod.make(onClassEvent, ctClass));
  }



  // Loads a class by name, reporting a missing class as NoClassDefFoundError
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class is thrown as an Error that carries the ClassNotFoundException as its
      // cause, so callers do not have to declare a checked exception.
      NoClassDefFoundError er = new NoClassDefFoundError();
      er.initCause(e);
      throw er;
    }
  }
}
