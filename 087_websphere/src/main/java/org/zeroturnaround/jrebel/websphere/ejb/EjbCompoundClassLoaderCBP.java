/*
 * Rewrites a WebSphere EJB class loader with Javassist so that stub classes it defines for EJB
 * remote interfaces are rebuilt when those interfaces, or interfaces they extend, are reloaded.
 * When WebsphereUtil reports no EJB orchestrator for the loader, the class is left untouched.
 * Otherwise the loader gains three listener interfaces and synchronized maps linking stub names,
 * interfaces, parent interfaces and stub classes, and each instance registers itself with the
 * configuration and the reloader as it is built. Hooks in the find-class method and around
 * defineStubClass calls in loadClass fill the maps through __register. beforeCheck and
 * onClassEvent later read them to reload interfaces and redefine stubs.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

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
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class EjbCompoundClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * These names are pasted into the generated Java source both where the fields are declared and
   * in every method body that uses them, so renaming one here renames it everywhere at once.
   */
  private final static String fieldStubNameToInterfaceMap = "__stubNameToInterfaceMap";
  private final static String fieldInterfaceToParentInterfacesMap = "__interfaceToParentInterfacesMap";
  private final static String fieldInterfaceToStubClassMap = "__interfaceToStubClassMap";
  private final static String fieldParentInterfaceToInterfacesMap = "__parentInterfaceToInterfacesMap";
  private final static String fieldRedefiningInterfaceSet = "__redefiningInterface";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Returning here leaves the class unmodified, so no injected code ever refers to the JIT_Stub
    // classes on a server that lacks them.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      LoggerFactory.getLogger("WebSphere-EJB").info("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }
    // Imports let the generated source strings use short names such as Map, WeakReference,
    // ReloaderFactory and WeakUtil.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    //implement ClassIdentityFilter
    ctClass.addInterface(cp.get((classIdentityFilterClass != null ? classIdentityFilterClass : (classIdentityFilterClass = classForName("org.zeroturnaround.javarebel.ClassIdentityFilter"))).getName()));

    //implement ReloadCheckListener
    ctClass.addInterface(cp.get((reloadCheckListenerClass != null ? reloadCheckListenerClass : (reloadCheckListenerClass = classForName("org.zeroturnaround.javarebel.ReloadCheckListener"))).getName()));

    //implement ClassEventListener
    ctClass.addInterface(cp.get((classEventListenerClass != null ? classEventListenerClass : (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener"))).getName()));

    // Stub class name maps to a WeakReference to its interface; the key is a String in a plain
    // HashMap, so only the value is held weakly.
    ctClass.addField(CtField.make("private Map " + fieldStubNameToInterfaceMap + " = Collections.synchronizedMap(new HashMap());", ctClass));
    // The next three maps are keyed by Class objects in WeakHashMaps: interface to its parent
    // collection, interface to stub class, and the reverse index from a parent interface to the
    // interfaces registered under it.
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToParentInterfacesMap + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToStubClassMap + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldParentInterfaceToInterfacesMap + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // Holds interfaces currently being redefined; both redefine methods add to it on entry and
    // bail out if the add fails, which stops re-entry for the same interface.
    ctClass.addField(CtField.make("private Set " + fieldRedefiningInterfaceSet + " = Collections.synchronizedSet(new HashSet());", ctClass));
    // Filled only by the find-class hook; matches consults the names and onClassEvent consults the
    // classes to choose how a stub is rebuilt.
    ctClass.addField(CtField.make("private Set  ejb2StubNames = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addField(CtField.make("private Set  ejb2StubClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere-EJB\");", ctClass));

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];
      // Only constructors that call super are patched, so an instance built through a this(...)
      // chain registers once, not once per constructor in the chain.
      if (ctConstructor.callsSuper()) {
        // insertAfter runs the registration after the constructor body, when the field
        // initializers have already run.
        ctConstructor.insertAfter("{ " +
            " ConfigurationFactory.getInstance().addIncludeManagedFilter(WeakUtil.weak((ClassIdentityFilter) $0));" +
            " ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak((ClassEventListener) $0));" +
            "}");
      }
    }
    // Accepts a class only for this loader instance and only when the name was recorded by the
    // find-class hook or contains "EJS"; a name ending in _Stub without "EJS" matches only after
    // that hook has run for it.
    ctClass.addMethod(CtNewMethod.make("public boolean matches(ClassLoader cl, String className) { " +
                                       " return ( " +
                                       "   $0.equals(cl) " +
                                       "   && (ejb2StubNames.contains(className) || className.indexOf(\"EJS\") != -1) " +
                                       "   );" +
                                       "}", ctClass));

    // Order matters: Javassist compiles each body against the class as it is at that moment, so
    // __register must exist before the hooks call it, and the redefine methods and priority before
    // onClassEvent.
    findAndRegisterStubClasses(cp, ctClass);
    implementEventListeners(ctClass);
  }

  private void findAndRegisterStubClasses(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    final String methodRegister = "__register";
    // Builds the interface's parent collection, stores it with the stub mappings, then adds the
    // interface to the reverse list of every class in that collection, creating lists on first
    // use. The stub is also given this loader as reload check listener so beforeCheck runs for it.
    ctClass.addMethod(CtNewMethod.make("public void " + methodRegister + "(Class iface, Class stub) {" +
                                       "  Collection ifaces = " + (reloaderUtilClass != null ? reloaderUtilClass : (reloaderUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ReloaderUtil"))).getName() + ".withParentInterfaces(iface);" +
                                       "  " + fieldStubNameToInterfaceMap + ".put(stub.getName(), new WeakReference(iface));" +
                                       "  " + fieldInterfaceToParentInterfacesMap + ".put(iface, ifaces);" +
                                       "  " + fieldInterfaceToStubClassMap + ".put(iface, stub);" +
                                       "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
                                       "    Class i = (Class) it.next();" +
                                       "    Collection list = (Collection) " + fieldParentInterfaceToInterfacesMap + ".get(i);" +
                                       "    if (list == null) {" +
                                       "       list = new ArrayList();" +
                                       "       " + fieldParentInterfaceToInterfacesMap + ".put(i, list);" +
                                       "    }" +
                                       "    list.add(iface);" +
                                       "  }" +
                                       "  ReloaderFactory.getInstance().addReloadCheckListener(stub, this);" +
                                       "  if (jrLogger.isInfoEnabled()) {" +
                                       "    jrLogger.info(\"Registered Stub \" + stub + \" with \" + iface);" +
                                       "  }" +
                                       "}", ctClass));

    //logic for finding the stub classes and interfaces for stateful/stateless session beans

    CtMethod findClassMethod = getFindClassMethod(cp, ctClass);
    // A local added this way is visible to both the insertBefore and the insertAfter code, which
    // lets the before hook pass the found interface to the after hook.
    findClassMethod.addLocalVariable("stubInterface", cp.get((classClass != null ? classClass : (classClass = classForName("java.lang.Class"))).getName()));
    // For a name ending in _Stub, JIT_Stub gives the remote interface name, which is loaded
    // through this loader. Only a reloadable interface is remembered and its stub name recorded. A
    // missing interface is ignored so the original lookup still runs.
    findClassMethod.insertBefore("{ stubInterface = null;" +
                                 " if ($1 != null && $1.endsWith(\"_Stub\")) {" +
                                 "    String ifaceName = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.getRemoteInterfaceName($1);" +
                                 "    if (ifaceName != null) {" +
                                 "      try {" +
                                 "        Class iface = loadClass(ifaceName, true);" +
                                 "        if (ReloaderFactory.getInstance().isReloadableClass(iface)) {" +
                                 "          stubInterface = iface;" +
                                 "          ejb2StubNames.add($1);"+
                                 "        }" +
                                 "      } catch (ClassNotFoundException ignored) {" +
                                 "      }" +
                                 "    }" +
                                 " }" +
                                 "}");
    // $_ is the method's return value. Registration happens only when the before hook found a
    // reloadable interface and a class was actually returned. The stub is then mapped, marked as
    // found by this path, and given an Ejb2RemoteStubProcessor keyed by this loader and name.
    findClassMethod.insertAfter(
        "{" +
        "  if (stubInterface != null && $_ != null) {" +
        "    if (jrLogger.isEnabled()) {" +
        "      jrLogger.info(\"Defining Stub class '\" + $1 + \"'\");" +
        "    }" +
        "    Class result = $_;" +
        methodRegister + "(stubInterface, result);" +
        "    ejb2StubClasses.add(result);"+
        "    IntegrationFactory.getInstance().addIntegrationProcessor($0, $1, new " + (ejb2RemoteStubProcessorClass != null ? ejb2RemoteStubProcessorClass : (ejb2RemoteStubProcessorClass = classForName("org.zeroturnaround.jrebel.websphere.Ejb2RemoteStubProcessor"))).getName() + "());" +
        "  }" +
        "}");


    //logic for finding the stub classes and interfaces for EJB2.x beans

    CtMethod loadClassMethodEJB2 = ctClass.getDeclaredMethod("loadClass", cp.get(new String[] {stringClass != null ? stringClass.getName() : (stringClass = classForName("java.lang.String")).getName(), boolean.class.getName()}));
    // Every defineStubClass call inside loadClass(String, boolean) still runs with its own
    // arguments. Afterwards a reloadable result is paired with the interface named by JIT_Stub and
    // registered, but is not added to ejb2StubClasses, so onClassEvent regenerates these stubs
    // through __redefine.
    loadClassMethodEJB2.instrument(new ExprEditor() {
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

    //logic for reinstating reloadable behavior of EJBClassLoader

    CtMethod method = ctClass.getDeclaredMethod("defineApplicationClass");
    // The original body is kept under a "__" prefixed copy before setBody replaces it, so the
    // replacement can still reach the stock behaviour.
    ctClass.addMethod(CtNewMethod.copy(method, "__" + method.getName(), ctClass, null));
    // While a "noreload-" monitor for the class name is active, the stock define is used.
    // Otherwise the class is defined as reloadable from the first two arguments and the target
    // class's own svPD field.
    method.setBody("{" +
                   "  if (MonitorUtil.isActive(\"noreload-\"+$1)) {" +
                   "    return " + "__" + method.getName() + "($$);" +
                   "  }" +
                   "  return IntegrationFactory.getInstance().defineReloadableClass($0, $1, $2, svPD);" +
                   "}");
  }

  /**
   * Prefers a method named localFindClass whatever its parameters. If that is absent, it takes
   * findClass(String, boolean). If neither exists, the second NotFoundException propagates and
   * process fails.
   */
  private CtMethod getFindClassMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    CtMethod findClassMethod;
    try { //the local find class method is either "localFindClass" or "findClass(String, boolean)"
      findClassMethod = ctClass.getDeclaredMethod("localFindClass");
    } catch (NotFoundException e) {
      findClassMethod = ctClass.getDeclaredMethod("findClass", cp.get(new String[] {stringClass != null ? stringClass.getName() : (stringClass = classForName("java.lang.String")).getName(), boolean.class.getName()}));
    }
    return findClassMethod;
  }

  private void implementEventListeners(CtClass ctClass) throws CannotCompileException {
    // Runs before the reloader checks a registered stub. It follows the weak reference back to the
    // interface and calls checkAndReload on each class in its parent collection. An unknown name
    // or an interface that has already been collected does nothing.
    ctClass.addMethod(CtNewMethod.make("public void beforeCheck(ClassLoader cl, String className) {" +
                                       "  Reference ref = (Reference) " + fieldStubNameToInterfaceMap + ".get(className);" +
                                       "  if (ref != null) {" +
                                       "    Class iface = (Class) ref.get();" +
                                       "    if (iface != null) {" +
                                       "      Collection ifaces = (Collection) " + fieldInterfaceToParentInterfacesMap + ".get(iface);" +
                                       "      for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
                                       "        ReloaderFactory.getInstance().checkAndReload((Class) it.next());" +
                                       "      }" +
                                       "    }" +
                                       "  }" +
                                       "}", ctClass));
    final String methodRedefine = "__redefine";
    // Rebuilds a stub by asking JIT_Stub to generate fresh bytes for the interface and redefining
    // the existing stub class with them. A generation failure is logged and leaves bytecode null,
    // so the redefine step is skipped. The finally block clears the guard so later changes are
    // handled again.
    ctClass.addMethod(CtNewMethod.make("public void " + methodRedefine + "(Class iface) {" +
                                       "  if (!" + fieldRedefiningInterfaceSet + ".add(iface)) {" +
                                       "    return;" +
                                       "  }" +
                                       "  try {" +
                                       "    Class stub = (Class) " + fieldInterfaceToStubClassMap + ".get(iface);" +
                                       "    String stubName = stub.getName();" +
                                       "    jrLogger.echoPrefix(\"Regenerating EJB class '\" + stubName + \"'\");" +
                                       "    byte[] bytecode = null;" +
                                       "    try {" +
                                       "      bytecode = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.generateStubBytes(iface);" +
                                       "    }" +
                                       "    catch (Throwable t) {" +
                                       "      jrLogger.errorEcho(\"Could not regenerate EJB class '\" + stubName + \"'\", t);" +
                                       "    }" +
                                       "    try {" +
                                       "      if (bytecode != null) " +
                                       "        IntegrationFactory.getInstance().redefineReloadableClass(stub, bytecode);" +
                                       "    }" +
                                       "    catch (Throwable t) {" +
                                       "      jrLogger.errorEcho(\"Could not redefine EJB class '\" + stubName + \"'\", t);" +
                                       "    }" +
                                       "  }" +
                                       "  finally {" +
                                       "    " + fieldRedefiningInterfaceSet + ".remove(iface);" +
                                       "  }" +
                                       "}", ctClass));
    // Instead of generating bytes, this reads the stub's .class resource from this loader, so a
    // class name a.b.C_Stub is looked up as a/b/C_Stub.class. With no resource it returns early,
    // and the finally block still clears the guard.
    ctClass.addMethod(CtNewMethod.make("public void __redefineEjb2Stub(Class iface) {" +
                                       "  if (!" + fieldRedefiningInterfaceSet + ".add(iface)) {" +
                                       "    return;" +
                                       "  }" +
                                       "  try {" +
                                       "    Class stub = (Class) " + fieldInterfaceToStubClassMap + ".get(iface);" +
                                       "    String stubName = stub.getName();" +
                                       "    Resource r = ResourceUtil.asResource(findResource(stubName.replace('.', '/') + \".class\"));" +
                                       "    if (r == null)" +
                                       "      return;" +
                                       "    jrLogger.info(\"Regenerating EJB class '\" + stubName + \"'\");" +
                                       "    byte[] bytecode = r.getBytes();" +
                                       "    try {" +
                                       "      if (bytecode != null) " +
                                       "        IntegrationFactory.getInstance().redefineReloadableClass(stub, bytecode);" +
                                       "    }" +
                                       "    catch (Throwable t) {" +
                                       "      jrLogger.errorEcho(\"Could not redefine EJB class '\" + stubName + \"'\", t);" +
                                       "    }" +
                                       "  }" +
                                       "  finally {" +
                                       "    " + fieldRedefiningInterfaceSet + ".remove(iface);" +
                                       "  }" +
                                       "}", ctClass));
    // onClassEvent passes this value to blockReloadListeners before it starts redefining stubs.
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
                                       "  return 1100;" +
                                       "}", ctClass));
    // Looks up the changed class in the reverse index and redefines the stub of each interface
    // listed there; eventType is not read. For example, if __register(A, stub) received the
    // collection [A, B], then B maps to [A], so an event for B rebuilds A's stub. A failure for
    // one interface is logged and the loop goes on.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
                                       "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
                                       "  Collection ifaces = (Collection) " + fieldParentInterfaceToInterfacesMap + ".get(klass);" +
                                       "  if (ifaces != null) {" +
                                       "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
                                       "      Class iface = (Class) it.next();" +
                                       "      try {" +
                                       "        if (ejb2StubClasses.contains("+fieldInterfaceToStubClassMap + ".get(iface) ))" +
                                       "          __redefineEjb2Stub(iface);" +
                                       "        else " +
                                       "        " + methodRedefine + "(iface);" +
                                       "      }" +
                                       "      catch (Throwable t) {" +
                                       "        jrLogger.errorEcho(t);" +
                                       "      }" +
                                       "    }" +
                                       "  }" +
                                       "}" +
                                       "", ctClass));
  }

  /**
   * Lazily filled caches: each use site assigns the field through classForName the first time and
   * reads it afterwards, mostly to take the class name.
   */
  static Class classIdentityFilterClass;
  static Class reloadCheckListenerClass;
  static Class classEventListenerClass;
  static Class reloaderUtilClass;
  static Class classClass;
  static Class ejb2RemoteStubProcessorClass;
  static Class stringClass;

  /**
   * Class.forName resolves through this class's own loader. A missing class becomes an unchecked
   * NoClassDefFoundError carrying the original exception as its cause, which aborts the whole
   * process call.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
