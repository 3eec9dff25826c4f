/*
 * Rewrites Jersey's ResourceConfig so it implements JrResourceConfig and stays mutable and
 * rescannable after startup. It adds rescan over scanClasses, and resets each ResourceFinder once
 * exhausted so a later scan iterates again. It empties lock and adds refresh and getJrApplication.
 * With CONSTRUCTOR_RELOAD on, refresh re-runs the concrete subclass's no-arg constructor inside a
 * MonitorUtil section. The injected guards then make that new instance adopt this instance's state
 * and skip components already registered, so registrations added by reloaded constructor code land
 * in the existing state. Otherwise refresh is empty.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.glassfish.jersey.server.JrResourceConfig;
import org.zeroturnaround.jrebel.jersey2.Jersey2Plugin;

public class ResourceConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Marks construction mode during refresh. Both the injected constructor guard and the register
   * guards test it.
   */
  public static final String CONSTRUCTION_MONITOR_KEY = "JERSEY_RESOURCECONFIG_RELOAD";

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // Imports let the Javassist source strings below use short names such as Set, MonitorUtil,
    // Logger and ResourceConfig.
    cp.importPackage("java.util");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(JrResourceConfig.class.getName());
    cp.importPackage(ctClass.getPackageName());

    ctClass.addMethod(CtMethod.make("public Set rescan() {   return scanClasses(); }", ctClass));
    ctClass.getDeclaredMethod("scanClasses").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Once a ResourceFinder reports no more elements, it is reset so the next scanClasses
        // call, for example via rescan, walks it again. Finders that cannot reset throw
        // UnsupportedOperationException, which is swallowed so the hasNext result still ends the
        // loop.
        if ("hasNext".equals(m.getMethodName()) && m.getClassName().endsWith(".ResourceFinder")) {
          m.replace("$_ = $proceed($$);" +
              "if (!$_) {" +
              "  try {" +
              "    $0.reset();" +
              "  } catch (UnsupportedOperationException ignored) {" +
              "  }" +
              "}");
        }
      }
    });

    ctClass.addInterface(cp.get(JrResourceConfig.class.getName()));
    // lock becomes a no-op, so whatever it did to freeze the configuration no longer happens.
    // Later register calls from refresh depend on that.
    ctClass.getDeclaredMethod("lock").setBody("{}");

    if (Jersey2Plugin.CONSTRUCTOR_RELOAD) {
      makeSubClassConstructorReloadable(cp, cl, ctClass);
    } else {
      ctClass.addMethod(CtMethod.make("public void refresh() {}", ctClass));
    }

    ctClass.addMethod(CtMethod.make("public Object getJrApplication() {  return getApplication();}", ctClass));
  }


  private void makeSubClassConstructorReloadable(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    // activeState is static but per thread. It carries the current instance's state into the
    // constructor that refresh invokes on the same thread.
    ctClass.addField(CtField.make("private static final ThreadLocal activeState = new ThreadLocal();", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Jersey2\");", ctClass));

    // Order matters: the monitor is entered and state stashed before constructing, and both are
    // undone in finally, even when construction fails. The throwaway instance's state is then
    // nulled so it no longer references the shared state. A subclass without a no-arg constructor
    // fails reflectively; the error is only logged, and nothing changes.
    ctClass.addMethod(CtMethod.make("public void refresh() {" +
        "  try {" +
        "    MonitorUtil.enter(\"" + CONSTRUCTION_MONITOR_KEY + "\");" + //activate construction mode
        "    activeState.set(state);" +
        "" +
        "    ResourceConfig newInstance = (ResourceConfig) getClass().getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);" +
        "    jrLogger.info(\"Transferred state over from new instance of ResourceConfig '{}' to '{}'\", newInstance, this);" +
        "    newInstance.state = null;" +
        "  } catch (ReflectiveOperationException e) {" +
        "    jrLogger.error(\"Failed to create a reloadable instance of {}. Constructor reloading might not work\", MiscUtil.identityToString(getClass()), e);" +
        "  } finally {" +
        "    MonitorUtil.exit(\"" + CONSTRUCTION_MONITOR_KEY + "\");" +
        "    activeState.set(null);" +
        "  }" +
        "}", ctClass));

    // during refresh, the no-arg constructor takes over the current state instead of creating its own
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      // Only the no-arg constructor that calls super is patched. Code inserted before the body
      // runs after the super call, so the early return skips the rest of ResourceConfig's own
      // constructor body. The subclass constructor body still runs afterwards against the adopted
      // state.
      if (ctor.getParameterTypes().length == 0 && ctor.callsSuper()) {
        ctor.insertBeforeBody(
            "if (MonitorUtil.isActive(\"" + CONSTRUCTION_MONITOR_KEY + "\")) {" +
                "  state = (org.glassfish.jersey.server.ResourceConfig$State)activeState.get();" +
                "  return;" +
                "}");
      }
    }

    // Each of the eight register overloads must exist. A missing one throws NotFoundException from
    // getDeclaredMethod and aborts processing of the class.
    List<CtMethod> registerMethods = Arrays.asList(
        ctClass.getDeclaredMethod("register", new CtClass[]{cp.get("java.lang.Class")}),
        ctClass.getDeclaredMethod("register", new CtClass[]{cp.get("java.lang.Object")}),
        ctClass.getDeclaredMethod("register", new CtClass[]{cp.get("java.lang.Class"), cp.get(int.class.toString())}),
        ctClass.getDeclaredMethod("register", new CtClass[]{cp.get("java.lang.Object"), cp.get(int.class.toString())}),
        ctClass.getDeclaredMethod("register", new CtClass[]{cp.get("java.lang.Class"), cp.get("java.util.Map")}),
        ctClass.getDeclaredMethod("register", new CtClass[]{cp.get("java.lang.Object"), cp.get("java.util.Map")}),
        ctClass.getDeclaredMethod("register", new CtClass[]{cp.get("java.lang.Class"), cp.get("java.lang.Class[]")}),
        ctClass.getDeclaredMethod("register", new CtClass[]{cp.get("java.lang.Object"), cp.get("java.lang.Class[]")})
    );

    // during refresh, skip registering components that are already registered
    for (CtMethod register : registerMethods) {
      // $1 is the class or instance being registered. During refresh, an already registered one
      // returns this unchanged, keeping fluent chains working. Outside refresh, register behaves
      // as before.
      register.insertBefore("if (MonitorUtil.isActive(\"" + CONSTRUCTION_MONITOR_KEY + "\")) {" +
          "  if (state.isRegistered($1)) {" +
          "    return $0;" +
          "  }" +
          "}");
    }
  }
}
