/*
 * Patches a WebSphere EJB class loader with Javassist so that EJB remote stub classes are
 * regenerated or reloaded when the interfaces they implement change. The patch gives the loader
 * five synchronized lookup tables, sets of EJB 2 stub names and classes, and listener methods, and
 * each constructor registers the instance with the configuration and reloader factories. Stubs get
 * into the tables through `__register`, which is called from hooks on `localFindClass` and on the
 * `defineStubClass` call inside `loadClass`. Later, `beforeCheck` asks the reloader to check a
 * stub's interfaces. `onClassEvent` maps a changed class to the interfaces built on it and
 * redefines each one's stub, either from regenerated bytes or from the `.class` resource.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere855.WebsphereUtil;

public class EjbCompoundClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Names used to build the injected source below; each must match the field name declared in the
   * `CtField.make` strings, or the generated methods will not compile.
   */
  private static final String fieldStubNameToInterfaceMap = "__stubNameToInterfaceMap";
  private static final String fieldInterfaceToParentInterfacesMap = "__interfaceToParentInterfacesMap";
  private static final String fieldInterfaceToStubClassMap = "__interfaceToStubClassMap";
  private static final String fieldParentInterfaceToInterfacesMap = "__parentInterfaceToInterfacesMap";
  private static final String fieldRedefiningInterfaceSet = "__redefiningInterface";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // With no orchestrator the class is returned untouched, so none of the later methods or fields
    // exist on it.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      LoggerFactory.getLogger("WebSphere855-EJB").info("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }

    // Imported packages let the injected source strings use short names such as `Map`,
    // `WeakReference`, `ReloaderFactory` and `MonitorUtil`.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The constructors and `__register` later pass `this` cast to these types, so the interfaces
    // must be added before that source is compiled.
    ctClass.addInterface(cp.get(classIdentityFilterClass().getName()));
    ctClass.addInterface(cp.get(reloadCheckListenerClass().getName()));
    ctClass.addInterface(cp.get(classEventListenerClass().getName()));

    // Stub names key this table and the value is a `WeakReference`, so a string key does not keep
    // the interface class alive. The three tables below are `WeakHashMap`s keyed by interface
    // class.
    ctClass.addField(CtField.make("private Map __stubNameToInterfaceMap = Collections.synchronizedMap(new HashMap());", ctClass));
    ctClass.addField(CtField.make("private Map __interfaceToParentInterfacesMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private Map __interfaceToStubClassMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private Map __parentInterfaceToInterfacesMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // Holds interfaces whose stub is being redefined right now; it guards both redefine methods
    // against re-entry.
    ctClass.addField(CtField.make("private Set __redefiningInterface = Collections.synchronizedSet(new HashSet());", ctClass));

    // Filled by the `localFindClass` hooks; `ejb2StubNames` feeds `matches`, and `ejb2StubClasses`
    // picks the redefine path in `onClassEvent`.
    ctClass.addField(CtField.make("private Set  ejb2StubNames = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addField(CtField.make("private Set  ejb2StubClasses = Collections.synchronizedSet(new HashSet());", ctClass));

    ctClass.addField(CtField.make("private static final Logger __jrLog = LoggerFactory.getLogger(\"WebSphere855-EJB\");", ctClass));

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];

      // Only constructors that call `super` get the hook, so a constructor that delegates through
      // `this(...)` does not register the same instance twice.
      if (constructor.callsSuper()) {
        // `$0` is the new loader; it is wrapped with `WeakUtil.weak` before being handed to the
        // global factories.
        constructor.insertAfter("{ "
            + " ConfigurationFactory.getInstance().addIncludeManagedFilter(WeakUtil.weak((ClassIdentityFilter) $0));"
            + " ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak((ClassEventListener) $0));" + "}");
      }
    }

    // True only for this very loader and a class name that is a recorded EJB 2 stub or contains
    // "EJS". For example, "pkg.EJSRemoteFoo" matches here, but the same name asked about by
    // another loader does not.
    ctClass.addMethod(CtNewMethod.make("" +
        "public boolean matches(ClassLoader cl, String className) { " +
        " return (" +
        "   $0.equals(cl)" +
        "   && (ejb2StubNames.contains(className) || className.indexOf(\"EJS\") != -1)" +
        "   );" +
        "}", ctClass));

    // `findAndRegisterStubClasses` compiles `__register`, which `implementEventListeners` does not
    // depend on, so this order only matters for the methods that call it.
    findAndRegisterStubClasses(cp, ctClass);
    implementEventListeners(ctClass);
  }

  private void findAndRegisterStubClasses(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    final String methodRegister = "__register";

    // Records a stub against its interface in all four tables. If `withParentInterfaces(Foo)`
    // returns Foo and Bar, the parent table gains Bar→[Foo] and Foo→[Foo], so a change to either
    // leads back to Foo's stub. The stub is also registered for reload checks, which routes it to
    // `beforeCheck`.
    ctClass.addMethod(CtNewMethod.make("" +
        "public void " + methodRegister + "(Class iface, Class stub) { " +
        " Collection ifaces = " + reloaderUtilClass().getName() + ".withParentInterfaces(iface);" +
        " " + fieldStubNameToInterfaceMap + ".put(stub.getName(), new WeakReference(iface));" +
        " " + fieldInterfaceToParentInterfacesMap + ".put(iface, ifaces);" +
        " " + fieldInterfaceToStubClassMap + ".put(iface, stub);" +
        " for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
        "   Class i = (Class) it.next();" +
        "   Collection list = (Collection) " + fieldParentInterfaceToInterfacesMap + ".get(i);" +
        "   if (list == null) {" +
        "      list = new ArrayList();" +
        "      " + fieldParentInterfaceToInterfacesMap + ".put(i, list);" +
        "   }" +
        "   list.add(iface);" +
        " }" +
        " ReloaderFactory.getInstance().addReloadCheckListener(stub, this);" +
        " if (__jrLog.isEnabled()) {" +
        "   __jrLog.info(\"Websphere855-EJB: Registered Stub \" + stub + \" with \" + iface);" +
        " }" +
        "}", ctClass));

    CtMethod findMethod = getFindClassMethod(cp, ctClass);
    // The local variable is declared on the method so the `insertBefore` and `insertAfter` code
    // share the interface found for the current call.
    findMethod.addLocalVariable("stubInterface", cp.get(classType().getName()));

    // For a name ending in "_Stub", the remote interface is loaded first; the stub is marked only
    // when that interface is reloadable. Otherwise `stubInterface` stays null and the after-hook
    // does nothing.
    findMethod.insertBefore("" +
        "{ " +
        " stubInterface = null;" +
        " if ($1 != null && $1.endsWith(\"_Stub\")) {" +
        "   String ifaceName = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.getRemoteInterfaceName($1);" +
        "   if (ifaceName != null) {" +
        "     Class iface = loadClass(ifaceName, true);" +
        "     if (ReloaderFactory.getInstance().isReloadableClass(iface)) {" +
        "       stubInterface = iface;" +
        "       ejb2StubNames.add($1);" +
        "     }" +
        "   }" +
        " }" +
        "}");

    // `$_` is the class `localFindClass` returned. Registration happens only when a stub was
    // marked and a class was actually found, and an integration processor is then attached for
    // that class name.
    findMethod.insertAfter("" +
        "{ " +
        " if (stubInterface != null && $_ != null) {" +
        "   if (__jrLog.isEnabled()) {" +
        "     __jrLog.log(\"Websphere855-EJB: Defining Stub class '\" + $1 + \"'\");" +
        "   }" +
        "   Class result = $_;" +
        methodRegister + "(stubInterface, result);" +
        "   ejb2StubClasses.add(result);" +
        "   IntegrationFactory.getInstance().addIntegrationProcessor($0, $1, new " + ejb2RemoteStubProcessorClass().getName() + "());" +
        " }" +
        "}");

    // Wraps each `defineStubClass` call inside `loadClass(String, boolean)`. `$proceed($$)`
    // defines the stub as before, and `$1` is the stub name passed to that call; the result is
    // registered only if the reloader treats it as reloadable.
    ctClass.getDeclaredMethod("loadClass", cp.get(new String[] { stringType().getName(),
                                                                boolean.class.getName(), })).instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("defineStubClass".equals(m.getMethodName())) {
          m.replace("{" +
              "  Class result = $proceed($$);" +
              "  if (ReloaderFactory.getInstance().isReloadableClass(result)) {" +
              "    String ifaceName = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.getRemoteInterfaceName($1);" +
              "    Class iface = loadClass(ifaceName, true);" +
              methodRegister + "(iface, result);" +
              "  }" +
              "  $_ = result;" +
              "}");
        }
      }
    });

    // Keep the original under a prefixed name so non-reloadable classes can still use it
    CtMethod origMethod = ctClass.getDeclaredMethod("defineApplicationClass");
    // The copy has the same signature and the name prefixed by "__", which the new body below
    // calls.
    ctClass.addMethod(CtNewMethod.copy(origMethod, "__" + origMethod.getName(), ctClass, null));

    // Class names flagged "noreload-" in `MonitorUtil` take the copied original path. Every other
    // class goes through `defineReloadableClass`, with the name, the bytes and `svPD`.
    origMethod
        .setBody("{" +
            " if (MonitorUtil.isActive(\"noreload-\"+$1)) {" +
            "   return __" + origMethod.getName() + "($$);" +
            " }" +
            " return IntegrationFactory.getInstance().defineReloadableClass($0, $1, $2, svPD);" +
            "}");
  }

  private CtMethod getFindClassMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    // The find hooks are attached to `localFindClass`; the pool argument is not used.
    return ctClass.getDeclaredMethod("localFindClass");
  }

  private void implementEventListeners(CtClass ctClass) throws CannotCompileException {
    // `ref` is null for names that were never registered, and `ref.get()` is null once the
    // interface class has been collected; in both cases nothing is checked. Otherwise the
    // interface and each of its parents are passed to `checkAndReload`.
    ctClass.addMethod(CtNewMethod.make(
        "public void beforeCheck(ClassLoader cl, String className) {" +
            " Reference ref = (Reference) "
            + fieldStubNameToInterfaceMap + ".get(className);" +
            " if (ref != null) {" +
            "   Class iface = (Class) ref.get();" +
            "   if (iface != null) {" +
            "     Collection ifaces = (Collection) "
            + fieldInterfaceToParentInterfacesMap + ".get(iface);" +
            "     for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
            "       ReloaderFactory.getInstance().checkAndReload((Class) it.next());" +
            "     }" +
            "   }" +
            " }" +
            "}", ctClass));

    final String methodRedefine = "__redefine";

    // Adding the interface to `__redefiningInterface` first makes a nested call for the same
    // interface return at once. The `finally` block always removes it again, even when
    // `generateStubBytes` or the redefinition throws.
    ctClass.addMethod(CtNewMethod.make("" +
        "public void " + methodRedefine + "(Class iface) {" +
        " if (" + fieldRedefiningInterfaceSet + ".contains(iface)) {" +
        " return;" +
        " }" +
        fieldRedefiningInterfaceSet + ".add(iface);" +
        " try {" +
        " Class stub  = (Class)" + fieldInterfaceToStubClassMap + ".get(iface);" +
        " String stubName = stub.getName();" +
        " __jrLog.echoPrefix(\"Regenerating EJB class '\" + stubName + \"'\");" +
        " byte[] bytecode = null;" +
        " try {" +
        "   bytecode = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.generateStubBytes(iface);" +
        " }" +
        " catch (Throwable t) {" +
        "   __jrLog.echoPrefix(\"Could not regenerate EJB class '\" + stubName + \"'\");" +
        "   __jrLog.errorEcho(t);" +
        " }" +
        " try {" +
        "   if (bytecode != null) IntegrationFactory.getInstance().redefineReloadableClass(stub, bytecode);" +
        " }" +
        " catch (Throwable t) {" +
        "   __jrLog.echoPrefix(\"Could not redefine EJB class '\" + stubName + \"'\");" +
        "   __jrLog.errorEcho(t);" +
        " }" +
        " }" +
        " finally {" +
        fieldRedefiningInterfaceSet + ".remove(iface);" +
        " }" +
        "}", ctClass));

    // Used for EJB 2 stubs: the bytes are read from this loader's own `.class` resource for the
    // stub instead of being regenerated. With no resource it returns early, and the `finally`
    // still clears the guard.
    ctClass.addMethod(CtNewMethod.make("" +
        "public void __redefineEjb2Stub(Class iface) {" +
        " if (" + fieldRedefiningInterfaceSet + ".contains(iface)) {" +
        " return;" +
        " }" +
        fieldRedefiningInterfaceSet + ".add(iface);" +
        " try {" +
        " Class stub  = (Class)" + fieldInterfaceToStubClassMap + ".get(iface);" +
        " String stubName = stub.getName();" +
        " Resource r = ResourceUtil.asResource(findResource(stubName.replace('.', '/') + \".class\"));" +
        " if (r == null) return;" +
        " __jrLog.log(\"Regenerating EJB class '\" + stubName + \"'\");" +
        " byte[] bytecode = r.getBytes();" +
        " try {" +
        "   if (bytecode != null) IntegrationFactory.getInstance().redefineReloadableClass(stub, bytecode);" +
        " }" +
        " catch (Throwable t) {" +
        "   __jrLog.echoPrefix(\"Could not redefine EJB class '\" + stubName + \"'\");" +
        "   __jrLog.errorEcho(t);" +
        " }" +
        " }" +
        " finally {" +
        fieldRedefiningInterfaceSet + ".remove(iface);" +
        " }" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() { return 1100; }", ctClass));

    // `klass` is the changed class; the parent table maps it to every registered interface that
    // has it as itself or a parent. `methodRedefine + "Ejb2Stub"` builds the name
    // `__redefineEjb2Stub` and must keep matching the method added above. An error on one
    // interface is logged and the loop moves on to the next.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
            " ReloaderFactory.getInstance().blockReloadListeners(priority());" +
            " Collection ifaces = (Collection) "
            + fieldParentInterfaceToInterfacesMap + ".get(klass);" +
            " if (ifaces != null) {" +
            "   for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
            "     Class iface = (Class) it.next();" +
            "     try {" +
            " if (ejb2StubClasses.contains(" + fieldInterfaceToStubClassMap + ".get(iface))) " +
            methodRedefine + "Ejb2Stub(iface);" +
            " else " +
            methodRedefine + "(iface);" +
            "     }" +
            "     catch (Throwable t) {" +
            "       __jrLog.errorEcho(t);" +
            "     }" +
            "   }" +
            " }" +
            "}", ctClass));
  }

  /**
   * Lazily filled caches for the accessors below; they are not synchronized, so concurrent first
   * calls may each run `classForName` and store the result.
   */
  static Class reloadCheckListenerClass;
  static Class classType;
  static Class stringType;
  static Class reloaderUtilClass;
  static Class ejb2RemoteStubProcessorClass;
  static Class classEventListenerClass;
  static Class classIdentityFilterClass;

  static Class reloadCheckListenerClass() {
    return (reloadCheckListenerClass == null) ? (reloadCheckListenerClass = classForName("org.zeroturnaround.javarebel.ReloadCheckListener"))
        : reloadCheckListenerClass;
  }

  static Class classType() {
    return (classType == null) ? (classType = classForName("java.lang.Class")) : classType;
  }

  static Class stringType() {
    return (stringType == null) ? (stringType = classForName("java.lang.String")) : stringType;
  }

  static Class reloaderUtilClass() {
    return (reloaderUtilClass == null) ? (reloaderUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ReloaderUtil"))
        : reloaderUtilClass;
  }

  static Class ejb2RemoteStubProcessorClass() {
    return (ejb2RemoteStubProcessorClass == null) ? (ejb2RemoteStubProcessorClass = classForName("org.zeroturnaround.jrebel.websphere855.Ejb2RemoteStubProcessor"))
        : ejb2RemoteStubProcessorClass;
  }

  static Class classEventListenerClass() {
    return (classEventListenerClass == null) ? (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener"))
        : classEventListenerClass;
  }

  static Class classIdentityFilterClass() {
    return (classIdentityFilterClass == null) ? (classIdentityFilterClass = classForName("org.zeroturnaround.javarebel.ClassIdentityFilter"))
        : classIdentityFilterClass;
  }

  /**
   * Resolves through `Class.forName` with this class's loader. The checked
   * `ClassNotFoundException` becomes a `NoClassDefFoundError` carrying it as the cause, so callers
   * need no throws clause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
}
