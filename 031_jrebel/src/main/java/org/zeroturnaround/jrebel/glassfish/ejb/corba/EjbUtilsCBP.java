/*
 * Patches the EJB utility class so that generated RMI-IIOP remote interfaces and remote wrappers
 * are rebuilt when a reloadable interface they depend on changes. After each
 * loadGeneratedRemoteBusinessClasses call, the business interface is indexed in two static weak
 * maps, one from business interface to its reloadable interfaces and one from interface back to
 * business interfaces, and a listener is registered for those interfaces. The added onClassEvent
 * walks that index back from the changed class and reruns generation for each affected business
 * interface. A "corba" monitor is held during loading and regeneration, and while it is active
 * generateAndLoad does not reuse loaded classes.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EjbUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Version check for GlassFish patch
    if (!isPatchApplicable(cp, ctClass))
      return; // Non-patchable version of GlassFish

    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.codegen");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    addCustomFields(ctClass);

    patchLoadGeneratedRemoteBusinessClasses(cp, ctClass);

    // implements: ClassEventListener
    implementClassEventListener(cp, ctClass);
  }

  /**
   * Both maps are static and weak on their Class keys, so an entry goes away once its class is
   * unreachable, and they are wrapped in synchronized maps; the values are the weak sets built in
   * the loading hook.
   */
  private void addCustomFields(CtClass ctClass) throws CannotCompileException {
    // static fields
    ctClass.addField(CtField.make(
      "private static final Map __businessInterfaceToInterfacesMap = Collections.synchronizedMap(new WeakHashMap());",
      ctClass));
    ctClass.addField(CtField.make(
      "private static final Map __interfaceToBusinessInterfacesMap = Collections.synchronizedMap(new WeakHashMap());",
      ctClass));
  }

  private void patchLoadGeneratedRemoteBusinessClasses(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    // Matches the (ClassLoader, String) overload; in the hook below, $1 and $2 are that loader and
    // the business interface name.
    CtClass params[] = cp.get(new String[]{ClassLoader.class.getName(), String.class.getName()});
    CtMethod m = ctClass.getDeclaredMethod("loadGeneratedRemoteBusinessClasses", params);
    // Runs after the original method. It loads the business interface and, only the first time and
    // only if its hierarchy has reloadable classes, stores their weak set, adds the business
    // interface to each interface's set, and registers a listener for all of them. Each set is
    // created inside a block synchronized on the map, so two callers cannot each install one. The
    // logger name is cut from this class's simple name: "EjbUtilsCBP".substring(0, 8) gives
    // "GlassFish-EjbUtils". Any Throwable is logged and swallowed, so the method's own result
    // still stands.
    m.insertAfter(
      "{" +
        "  Logger log = LoggerFactory.getLogger(\"GlassFish-" + EjbUtilsCBP.class.getSimpleName().substring(0, 8) + "\");" +
        "  try {" +
        "    Class businessInterface = $1.loadClass($2);" +
        "    if (!__businessInterfaceToInterfacesMap.containsKey(businessInterface) && ReloaderUtil.isReloadableClassHierarchy(businessInterface)) {" +
        "      Collection ifaces = ReloaderUtil.getReloadableClassHierarchy(businessInterface);" +
        "      log.info(\"EJBUtils is registering {}\", MiscUtil.identityToString(businessInterface));" +
        "      __businessInterfaceToInterfacesMap.put(businessInterface, WeakUtil.createWeakHashSet(ifaces));" +
        "      for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
        "        Class iface = (Class) it.next();" +
        "        Set busIfaces;" +
        "        synchronized (__interfaceToBusinessInterfacesMap) {" +
        "          busIfaces = __interfaceToBusinessInterfacesMap.get(iface);" +
        "          if (busIfaces == null) {" +
        "            busIfaces = Collections.synchronizedSet(WeakUtil.createWeakHashSet());" +
        "            __interfaceToBusinessInterfacesMap.put(iface, busIfaces);" +
        "          }" +
        "        }" +
        "        busIfaces.add(businessInterface);" +
        "      }" +
        "      Class[] classes = (Class[]) ifaces.toArray(new Class[ifaces.size()]);" +
        "      ReloaderFactory.getInstance().addClassReloadListener(classes, new EJBUtils());" +
        "    }" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.errorEcho(null, t);" +
        "  }" +
        "}");
    m.insertBefore("MonitorUtil.enter(\"corba\");");
    // The exit is inserted as a finally block, so the monitor entered at the start is left even
    // when the method throws.
    m.insertAfter("MonitorUtil.exit(\"corba\");", true);
  }

  private void implementClassEventListener(ClassPool cp, CtClass ctClass)
    throws CannotCompileException, NotFoundException {
    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {" +
        "  return PRIORITY_CORE - 110;" +
        "}",
      ctClass));

    // Picks the generateAndLoad call that onClassEvent will use, from the signature this class
    // declares. The (ClassGeneratorFactory, ClassLoader) form comes first, then the
    // three-parameter form, then the four-argument call for any other generateAndLoad, and
    // otherwise the added jrGenerate. Each text ends in a semicolon because it completes a "Class
    // x = " assignment, and it uses gen, appClassLoader, developerClass and
    // generatedRemoteIntfName, which must be locals there.
    String generateAndLoadStatement;
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "generateAndLoad",
      new String[]{"com.sun.ejb.codegen.ClassGeneratorFactory", ClassLoader.class.getName()})) {
      generateAndLoadStatement = "generateAndLoad(gen, appClassLoader);";
    }
    else if (isSAS90(cp, ctClass)) {
      generateAndLoadStatement = "generateAndLoad(gen, appClassLoader, developerClass);";
    }
    else if (JavassistUtil.hasDeclaredMethod(ctClass, "generateAndLoad")) {
      generateAndLoadStatement = "generateAndLoad(gen, generatedRemoteIntfName, appClassLoader, developerClass);";
    }
    else {
      // Sets the codegen Wrapper's class loader, clears its state and runs gen.generate() with the
      // thread's context loader switched to the target loader. In finally it clears the Wrapper
      // again, restores the original context loader and resets the Wrapper loader to null, even
      // after a failed generation.
      ctClass.addMethod(CtNewMethod.make(
          "private static Class jrGenerate(Generator gen, ClassLoader loader) {" +
              "  org.glassfish.pfl.dynamic.codegen.spi.Wrapper._setClassLoader(loader);" +
              "  org.glassfish.pfl.dynamic.codegen.spi.Wrapper._clear();" +
              "  ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();" +
              "  try {" +
              "    Thread.currentThread().setContextClassLoader(loader);" +
              "    return gen.generate();" +
              "  }" +
              "  finally {" +
              "    org.glassfish.pfl.dynamic.codegen.spi.Wrapper._clear();" +
              "    Thread.currentThread().setContextClassLoader(origClassLoader);" +
              "    org.glassfish.pfl.dynamic.codegen.spi.Wrapper._setClassLoader(null);" +
              "  }" +
              "}",
          ctClass));
      generateAndLoadStatement = "jrGenerate(gen, appClassLoader);";
    }

    // While regenerating, don't pick up previously loaded classes
    CtMethod generateAndLoad = JavassistUtil.getDeclaredMethod(ctClass, "generateAndLoad");
    // Null here means the class has no generateAndLoad (the jrGenerate case), so no edit is made.
    // Otherwise each loadClassIgnoringExceptions call in it yields null while the "corba" monitor
    // is active, so an already loaded class is not returned during regeneration.
    if (generateAndLoad != null) {
      generateAndLoad.instrument(new JavassistUtil.MethodCallReplaceEditor("loadClassIgnoringExceptions",
        "{ if (MonitorUtil.isActive(\"corba\")) {" +
        "   $_ = null; " +
        "} else {" +
        "   $_ = $proceed($$); " +
        "}" +
        "}"));
    }

    // Add getGeneratedRemoteIntfName if missing
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getGeneratedRemoteIntfName")) {
      // Both name helpers are added only when absent and delegate to the generators' static name
      // methods, so onClassEvent can call them in either case.
      ctClass.addMethod(CtNewMethod.make(
        "public String getGeneratedRemoteIntfName(String businessInterfaceName) {" +
        "  return RemoteGenerator.getGeneratedRemoteIntfName(businessInterfaceName);" +
        "}",
        ctClass));
    }
    // Add getGeneratedRemoteWrapperName if missing
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getGeneratedRemoteWrapperName")) {
      ctClass.addMethod(CtNewMethod.make(
        "public String getGeneratedRemoteWrapperName(String businessInterfaceName) {" +
        "  return Remote30WrapperGenerator.getGeneratedRemoteWrapperName(businessInterfaceName);" +
        "}",
        ctClass));
    }

    // Returns at once when the changed class is not indexed as a dependency. Otherwise it calls
    // blockReloadListeners with its own priority and loops over an array copy of the synchronized
    // set, so concurrent additions cannot disturb the loop. A business interface is skipped when
    // ReloaderUtil.isReloadingAnyClass(ifaces, klass) is true. Each remaining one regenerates the
    // remote interface, then the wrapper, each under the monitor in its own try block, so one
    // failure is logged and the rest still run.
    CtMethod m = CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
        "  Set busIfaces = (Set) __interfaceToBusinessInterfacesMap.get(klass);" +
        "  if (busIfaces == null)" +
        "    return;" +
        "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
        "  Logger log = LoggerFactory.getLogger(\"GlassFish-" + EjbUtilsCBP.class.getSimpleName().substring(0, 8) + "\");" +
        "  for (Iterator it = Arrays.asList(busIfaces.toArray()).iterator(); it.hasNext();) {" +
        "    Class businessInterface = (Class) it.next();" +
        "    Collection ifaces = (Collection) __businessInterfaceToInterfacesMap.get(businessInterface);" +
        "    if (ReloaderUtil.isReloadingAnyClass(ifaces, klass))" +
        "      continue;" +
        "    ClassLoader appClassLoader = businessInterface.getClassLoader();" +
        "    String businessInterfaceName = businessInterface.getName();" +
        "    Class developerClass = businessInterface;" +
        // RMI-IIOP (RemoteGenerator)
        "    String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
        "    String wrapperClassName = getGeneratedRemoteWrapperName(businessInterfaceName);" +
        "    try {" +
        "      RemoteGenerator gen = new RemoteGenerator(appClassLoader, businessInterfaceName);" +
        "      MonitorUtil.enter(\"corba\");" +
        "      try {" +
        "        Class generatedRemoteIntf = " + generateAndLoadStatement +
        "        log.info(\"EJBUtils regenerated {}\", MiscUtil.identityToString(generatedRemoteIntf));" +
        "      }" +
        "      finally {" +
        "        MonitorUtil.exit(\"" + "corba" + "\");" +
        "      }" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.error(null, t);" +
        "    }" +
        // Remote wrapper (Remote30WrapperGenerator)
        "    try {" +
        "      Remote30WrapperGenerator gen = new Remote30WrapperGenerator(appClassLoader, businessInterfaceName, generatedRemoteIntfName);" +
        "      String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
        "      MonitorUtil.enter(\"" + "corba" + "\");" +
        "      try {" +
        "        generatedRemoteIntfName = wrapperClassName;" +
        "        Class generatedRemoteWrapper = " + generateAndLoadStatement +
        "        log.info(\"EJBUtils regenerated {}\", MiscUtil.identityToString(generatedRemoteWrapper));" +
        "      }" +
        "      finally {" +
        "        MonitorUtil.exit(\"" + "corba" + "\");" +
        "      }" +
        "    } catch (Throwable t) {" +
        "      log.error(null, t);" +
        "    }" +
        "  }" +
        "}",
      ctClass);
    ctClass.addMethod(m);
  }

  /**
   * True when EjbClassGeneratorFactory is in the pool; otherwise true only when some
   * generateAndLoad is declared. With neither, process makes no change.
   */
  private static boolean isPatchApplicable(ClassPool cp, CtClass ctClass) {
    if (isEjbClassGeneratorFactoryAvailable(cp))
      return true;

    // Otherwise apply the patch only if generateAndLoad() exists
    try {
      ctClass.getDeclaredMethod("generateAndLoad");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  private static boolean isEjbClassGeneratorFactoryAvailable(ClassPool cp) {
    return JavassistUtil.hasClass(cp, "com.sun.ejb.codegen.EjbClassGeneratorFactory");
  }

  /**
   * True when generateAndLoad has the three-parameter form (ClassGeneratorFactory, ClassLoader,
   * Class); a failed lookup reports false.
   */
  private static boolean isSAS90(ClassPool cp, CtClass ctClass) {
    try {
      JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "generateAndLoad",
        "(Lcom/sun/ejb/codegen/ClassGeneratorFactory;Ljava/lang/ClassLoader;Ljava/lang/Class;)");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Cached bytecode is keyed on whether the factory class is present, since isPatchApplicable
   * depends on that flag.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(isEjbClassGeneratorFactoryAvailable(cp));
  }
}
