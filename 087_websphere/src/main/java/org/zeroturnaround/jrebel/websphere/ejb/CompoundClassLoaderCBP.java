/*
 * Instruments a class loader so that the EJB stub classes it loads are tracked against their
 * remote interfaces and regenerated when those classes change. process imports packages for the
 * injected source and adds the tracking maps and a logger. It then hooks findClass or
 * localFindClass and loadClass so that new stubs pass through __register, and routes
 * defineApplicationClass through the reloadable-class factory. __register fills three maps and
 * subscribes the loader as a dependency listener of the stub. onClassEvent maps a changed stub
 * back to its interface, and redefineStubs then rebuilds the stubs of every interface recorded
 * under it.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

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
import org.zeroturnaround.jrebel.websphere.Ejb2RemoteStubProcessor;

public class CompoundClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Map, Logger,
    // ReloaderFactory and ClassEventListener, so they must run before any CtField.make or
    // CtNewMethod.make call.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");

    // The loader itself is the listener that __register passes to addDependencyReloadListener and
    // that receives onClassEvent.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Fields are added before the methods whose bodies use them, since each body is compiled when
    // it is made; WeakHashMap keys let entries for unreachable classes drop out.
    ctClass.addField(CtField.make("private Map __interfaceToStubClassMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    ctClass.addField(CtField.make("private Map __stubToInterfaceClassMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    ctClass.addField(CtField.make("private Map __parentInterfaceToInterfacesMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    // Holds the interfaces being regenerated right now; the two redefine helpers return early when
    // add reports the interface is already present, so a nested request for the same interface
    // does nothing.
    ctClass.addField(CtField.make("private Set __redefiningInterface = Collections.synchronizedSet(new HashSet());", ctClass));

    // Holds stubs found by the _Stub name path; redefineStubs uses membership here to reread their
    // bytes from a resource instead of generating them.
    ctClass.addField(CtField.make("private Set  ejb2StubClasses = Collections.synchronizedSet(new HashSet());", ctClass));

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));


    findAndRegisterStubClasses(cp, ctClass);

    implementEventListeners(cp, ctClass);
  }

  /**
   * Priority of this bytecode processor, separate from the 1100 returned by the injected listener
   * priority().
   */
  public int priority() {
    return -10;
  }

  /**
   * Adds __register, hooks the two stub-loading paths into it, and wraps defineApplicationClass.
   */
  private void findAndRegisterStubClasses(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // registers a stub class for its interface and all parent interfaces
    ctClass.addMethod(CtNewMethod.make(
        "private void __register(Class iface, Class stub) {" +
            "  Collection ifaces = ReloaderUtil.withParentInterfaces(iface);" +
            "  __interfaceToStubClassMap.put(iface, stub);" +
            "  __stubToInterfaceClassMap.put(stub, iface);" +
            "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
            "    Class i = (Class) it.next();" +
            "    Collection list = (Collection) __parentInterfaceToInterfacesMap.get(i);" +
            "    if (list == null) {" +
            "       list = new ArrayList();" +
            "       __parentInterfaceToInterfacesMap.put(i, list);" +
            "    }" +
            "    list.add(iface);" +
            "  }" +
            "  ReloaderFactory.getInstance().addDependencyReloadListener(stub, new Class[] { iface }, WeakUtil.weak((ClassEventListener) this));" +
            "  if (jrLogger.isInfoEnabled()) {" +
            "    jrLogger.info(\"Registered Stub \" + stub + \" with \" + iface);" +
            "  }" +
            "}",
        ctClass));

    // stub classes found by name with the _Stub suffix
    CtMethod findMethod = getFindClassMethod(cp, ctClass);
    // stubInterface is shared between the before and after snippets: it holds the reloadable
    // remote interface for a name ending in _Stub, otherwise null.
    findMethod.addLocalVariable("stubInterface", cp.get(Class.class.getName()));
    // If the interface name cannot be derived, the interface cannot be loaded or is not
    // reloadable, stubInterface stays null and the original lookup runs unchanged.
    findMethod.insertBefore(
        "{" +
            "  stubInterface = null;" +
            "  if ($1 != null && $1.endsWith(\"_Stub\")) {" +
            "    String ifaceName = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.getRemoteInterfaceName($1);" +
            "    if (ifaceName != null) {" +
            "      try {" +
            "        Class iface = loadClass(ifaceName, true);" +
            "        if (ReloaderFactory.getInstance().isReloadableClass(iface)) {" +
            "          stubInterface = iface;" +
            "        }" +
            "      } catch (ClassNotFoundException ignored) {" +
            "      }" +
            "    }" +
            "  }" +
            "}");
    // $_ is the class the original method returned, and registration needs both it and the
    // interface. Such stubs are also marked as EJB2 stubs, and an Ejb2RemoteStubProcessor is
    // attached for that name on this loader.
    findMethod.insertAfter(

        "{" +
            "  if (stubInterface != null && $_ != null) {" +
            "    if (jrLogger.isEnabled()) {" +
            "      jrLogger.info(\"Defining Stub class '\" + $1 + \"'\");" +
            "    }" +
            "    Class result = $_;" +
            "    __register(stubInterface, result);" +
            "    ejb2StubClasses.add(result);" +
            "    IntegrationFactory.getInstance().addIntegrationProcessor($0, $1, new " + Ejb2RemoteStubProcessor.class.getName() + "());" +
            "  }" +
            "}");


    // stub classes defined through defineStubClass
    ctClass.getDeclaredMethod("loadClass",
        cp.get(new String[]{String.class.getName(), boolean.class.getName()}))
        .instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            // Stubs produced by defineStubClass inside loadClass(String, boolean) are registered
            // only when reloadable and are not added to ejb2StubClasses, so later changes
            // regenerate them through generateStubBytes.
            if ("defineStubClass".equals(m.getMethodName())) {
              m.replace(
                  "{" +
                      "  Class result = $proceed($$);" +
                      "  if (ReloaderFactory.getInstance().isReloadableClass(result)) {" +
                      "    String ifaceName = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.getRemoteInterfaceName($1);" +
                      "    Class iface = loadClass(ifaceName, true);" +
                      "    __register(iface, result);" +
                      "  }" +
                      "  $_ = result;" +
                      "}");
            }
          }
        });

    // make copy of original method
    CtMethod origMethod = ctClass.getDeclaredMethod("defineApplicationClass");
    // The copy keeps the original body under __defineApplicationClass, which is still used when a
    // noreload- monitor is active for the class name.
    ctClass.addMethod(CtNewMethod.copy(origMethod, "__" + origMethod.getName(), ctClass, null));

    // Otherwise the class is defined by the reloadable-class factory from this loader, the first
    // two arguments and the svPD field.
    origMethod.setBody(
        "{" +
            "  if (MonitorUtil.isActive(\"noreload-\"+$1)) {" +
            "    return __" + origMethod.getName() + "($$);" +
            "  }" +
            "  return IntegrationFactory.getInstance().defineReloadableClass($0, $1, $2, svPD);" +
            "}");
  }

  /**
   * localFindClass is preferred when declared; if neither it nor findClass(String, boolean)
   * exists, the NotFoundException propagates and process fails.
   */
  private CtMethod getFindClassMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    CtMethod result;
    try {
      result = ctClass.getDeclaredMethod("localFindClass");
    } catch (NotFoundException e) {
      // fall back to findClass(String, boolean)
      result = ctClass.getDeclaredMethod("findClass",
          cp.get(new String[]{String.class.getName(), boolean.class.getName()}));
    }
    return result;
  }

  private void implementEventListeners(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Generates new stub bytes from the interface. JITDeploy is used if that class declares
    // generateStubBytes when this processor runs, otherwise JIT_Stub. A generation error leaves
    // bytecode null so no redefinition is tried, and each failure is logged on its own.
    ctClass.addMethod(CtNewMethod.make(
        "private void __redefine(Class iface) {" +
            "  if (!__redefiningInterface.add(iface)) {" +
            "    return;" +
            "  }" +
            "  try {" +
            "    Class stub = (Class) __interfaceToStubClassMap.get(iface);" +
            "    String stubName = stub.getName();" +
            "    jrLogger.echoPrefix(\"Regenerating EJB class '\" + stubName + \"'\");" +
            "    byte[] bytecode = null;" +
            "    try {" +
            "      bytecode =  " + (JavassistUtil.hasDeclaredMethod(cp, "com.ibm.wsspi.ejbcontainer.JITDeploy", "generateStubBytes") ? "com.ibm.wsspi.ejbcontainer.JITDeploy" : "com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub") + ".generateStubBytes(iface);" +
            "    }" +
            "    catch (Throwable t) {" +
            "      jrLogger.errorEcho(\"Could not regenerate EJB class '\" + stubName + \"'\", t);" +
            "    }" +
            "    try {" +
            "      if (bytecode != null)" +
            "        IntegrationFactory.getInstance().redefineReloadableClass(stub, bytecode);" +
            "    }" +
            "    catch (Throwable t) {" +
            "      jrLogger.errorEcho(\"Could not redefine EJB class '\" + stubName + \"'\", t);" +
            "    }" +
            "  }" +
            "  finally {" +
            "    __redefiningInterface.remove(iface);" +
            "  }" +
            "}",
        ctClass));

    // EJB2 stub bytes come from the loader's own resource; for example, a.b.X_Stub is read from
    // a/b/X_Stub.class. If no resource is found the method returns early, and the finally block
    // still clears the guard.
    ctClass.addMethod(CtNewMethod.make(
        "private void __redefineEjb2Stub(Class iface) {" +
            "  if (!__redefiningInterface.add(iface)) {" +
            "    return;" +
            "  }" +
            "  try {" +
            "    Class stub = (Class) __interfaceToStubClassMap.get(iface);" +
            "    String stubName = stub.getName();" +
            "    Resource r = ResourceUtil.asResource(findResource(stubName.replace('.', '/') + \".class\"));" +
            "    if (r == null)" +
            "      return;" +
            "    jrLogger.info(\"Regenerating EJB class '\" + stubName + \"'\");" +
            "    byte[] bytecode = r.getBytes();" +
            "    try {" +
            "      if (bytecode != null)" +
            "        IntegrationFactory.getInstance().redefineReloadableClass(stub, bytecode);" +
            "    }" +
            "    catch (Throwable t) {" +
            "      jrLogger.errorEcho(\"Could not redefine EJB class '\" + stubName + \"'\", t);" +
            "    }" +
            "  }" +
            "  finally {" +
            "    __redefiningInterface.remove(iface);" +
            "  }" +
            "}",
        ctClass));

    // Walks the interfaces that __register recorded under klass and rebuilds each stub by the
    // matching route; an error for one interface is logged and the loop goes on.
    ctClass.addMethod(CtNewMethod.make(
        "private void redefineStubs(Class klass) {" +
            "  Collection ifaces = (Collection) __parentInterfaceToInterfacesMap.get(klass);" +
            "  if (ifaces != null) {" +
            "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
            "      Class iface = (Class) it.next();" +
            "      try {" +
            "        if (ejb2StubClasses.contains(__interfaceToStubClassMap.get(iface)))" +
            "          __redefineEjb2Stub(iface);" +
            "        else " +
            "          __redefine(iface);" +
            "      }" +
            "      catch (Throwable t) {" +
            "        jrLogger.errorEcho(t);" +
            "      }" +
            "    }" +
            "  }" +
            "}",
        ctClass));

    // Listener priority, also passed to blockReloadListeners in onClassEvent.
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
            "  return 1100;" +
            "}",
        ctClass));

    // blockReloadListeners runs on every event, but only classes present in
    // __stubToInterfaceClassMap lead to regeneration; eventType is not examined.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
            "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
            "  Class c = (Class) __stubToInterfaceClassMap.get(klass);" +
            "  if (c != null)" +
            "    redefineStubs(c);" +
            "}",
        ctClass));
  }
}
