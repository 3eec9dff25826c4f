/*
 * Makes the stub factory rebuild its stub class when a reloadable interface behind it changes.
 * getStubClass is rewritten so that its cache lookups are bypassed while the "corba" monitor is
 * active. Its stub creation is wrapped to register the new class with its interface dependencies
 * through __register. A reload event blocks listeners at this priority and calls __redefine, which
 * reruns getStubClass under the monitor, so the caches are skipped and the class is created again
 * without a second registration.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StubFactoryCodegenImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Set by __register: the stub class name, which the regeneration log uses, and a weak set of
    // the reloadable interfaces the stub depends on.
    ctClass.addField(CtField.make("private String __className;", ctClass));
    ctClass.addField(CtField.make("private Set __dependentClasses;", ctClass));

    defineAndRegister(ctClass);

    implementEventListeners(ctClass);
  }

  private void defineAndRegister(CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // Takes the stub's interfaces from the translator in classData. It returns false, after
    // logging their hierarchies, when none has a reloadable class, and then created stubs are not
    // registered.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean __isReloadable() {" +
            "  Class[] interfaces = classData.getIDLNameTranslator().getInterfaces();" +
            "  boolean result = ReloaderUtil.existsReloadableClassHierarchy(interfaces);" +
            "  if (!result)" +
            "    LoggerFactory.getLogger(\"GlassFish-StubFactoryCodegen\")" +
            "        .info(\"No relodable interfaces: {}\", ClassReflectionUtil.getClassHierarchies(interfaces));" +
            "  return result;" +
            "}",
        ctClass));

    // Records the class name, finds the reloadable hierarchies of klass's own interfaces, keeps
    // them in a weak set and registers this factory as a dependency listener of klass on them.
    ctClass.addMethod(CtNewMethod.make(
        "private void __register(Class klass) {" +
            "  Logger log = LoggerFactory.getLogger(\"GlassFish-StubFactoryCodegen\");" +
            "  log.info(\"Registering class '\" + klass.getName() + \"'\");" +
            "  __className = klass.getName();" +
            "  Collection dependencies = ReloaderUtil.getReloadableClassHierarchies(klass.getInterfaces());" +
            "  log.info(\"Dependencies found: {}\", dependencies);" +
            "  __dependentClasses = WeakUtil.createWeakHashSet(dependencies);" +
            "  Class[] classes = (Class[]) dependencies.toArray(new Class[dependencies.size()]);" +
            "  Reloader reloader = ReloaderFactory.getInstance();" +
            "  reloader.addDependencyReloadListener(klass, classes, this);" +
            "}",
        ctClass));

    // Wraps stub class creation so that the created class gets registered for reloading
    String createMethodWrapping = "{" +
        "  boolean register = " +
        "    !MonitorUtil.isActive(\"corba\")" +
        "    && __isReloadable();" +
        "  Class result;" +
        "  if (register) {" +
        "    MonitorUtil.enter(\"corba\");" +
        "    try {" +
        "      result = (Class)$proceed($$);" +
        "      __register(result);" +
        "    }" +
        "    finally {" +
        "      MonitorUtil.exit(\"corba\");" +
        "    }" +
        "  }" +
        "  else {" +
        "    result = (Class)$proceed($$);" +
        "  }" +
        "  $_ = result;" +
        "}";
    // In the creation wrapper, register is true only outside the monitor and for reloadable stubs.
    // For example, a first call outside the monitor enters it, creates the class and registers it.
    // A call from __redefine finds the monitor active and only creates, so no second registration
    // is made.
    ctClass.getDeclaredMethod("getStubClass").instrument(new ExprEditor() {
      // Counts doPrivileged calls in getStubClass in the order they occur; only the second one is
      // wrapped.
      int count = 0;
      public void edit(MethodCall m) throws CannotCompileException {
        // While regenerating, a get keyed by "BCELStubClass" or "CodegenStubClass" returns null,
        // so a cached stub class is not reused; other keys pass through.
        if ("get".equals(m.getMethodName())) {
          // Skip cached stub classes while regenerating
          m.replace("{" +
              "  boolean returnNull = MonitorUtil.isActive(\"corba\")" +
              "    && (\"BCELStubClass\".equals($1) || \"CodegenStubClass\".equals($1));" +
              "  $_ = returnNull ? null : $proceed($$);" +
              "}");
        }
        else if ("computeIfAbsent".equals(m.getMethodName())) {
          // While regenerating, the key is removed first, so computeIfAbsent runs its mapping
          // function again instead of returning the old value.
          m.replace("{" +
              "  boolean returnNull = MonitorUtil.isActive(\"corba\");" +
              "  if (returnNull) {" +
              "    $0.remove($1);" +
              "  }" +
              "  $_ = $proceed($$);" +
              "}");
        }
        else if ("create".equals(m.getMethodName())) {
          m.replace(createMethodWrapping);
        }
        else if ("doPrivileged".equals(m.getMethodName()) && (++count == 2)) {
          m.replace(createMethodWrapping);
        }
      }
    });

    // Only the CodegenProxyCreator overload is looked up; when it is absent, nothing more is
    // changed.
    CtMethod createStubClass = JavassistUtil.getDeclaredMethod(ctClass, "createStubClass",
        new String[]{"com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenProxyCreator"});
    if (createStubClass != null)
      createStubClass.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("create".equals(m.getMethodName())) {
            m.replace(createMethodWrapping);
          }
        }
      });
  }

  private void implementEventListeners(CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // Reruns getStubClass with the monitor held and discards its result. Any Throwable is logged,
    // and finally leaves the monitor even then.
    ctClass.addMethod(CtNewMethod.make(
        "private void __redefine() {" +
            "  LoggerFactory.getLogger(\"GlassFish-StubFactoryCodegen\")" +
            "      .info(\"Regenerating class '\" + __className + \"'\");" +
            "  MonitorUtil.enter(\"corba\");" +
            "  try {" +
            "    getStubClass();" +
            "  }" +
            "  catch (Throwable t) {" +
            "    LoggerFactory.getLogger(\"GlassFish\").errorEcho(null, t);" +
            "  }" +
            "  finally {" +
            "    MonitorUtil.exit(\"corba\");" +
            "  }" +
            "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
            "  return PRIORITY_CORE - 100;" +
            "}",
        ctClass));

    // Every event type and class leads to the same regeneration; klass itself is not examined.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
            "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
            "  __redefine();" +
            "}",
        ctClass));
  }
}
