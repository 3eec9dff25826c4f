/*
 * Patches a WebSphere EJB wrapper-common class with Javassist. Each instance then records which
 * generated wrapper classes belong to which business or component interfaces, and regenerates and
 * redefines those wrappers when an interface changes. process adds imports, listener interfaces,
 * fields and a static Method reference. It then appends registration code to the eight-argument
 * constructor and adds the listener callbacks. At runtime beforeCheck reloads interfaces before a
 * wrapper is checked, onClassEvent maps a changed interface to the registered interfaces that
 * extend it and calls __redefine, and onClassEvent2 rebuilds bean metadata when the bean or an
 * interceptor class changes. Registration state lives in five synchronized maps injected into the
 * patched class.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere855.WebsphereUtil;

/**
 * All injected code is Javassist source text compiled against the patched class, so every field or
 * method it names must already have been added when that text is compiled.
 */
public class EJSWrapperCommonCBP extends JavassistClassBytecodeProcessor {

  /**
   * Logger for this processor's own messages; the patched class gets a separate static jrLogger
   * with the same name.
   */
  private static final Logger log = LoggerFactory.getLogger("WebSphere855-EJB");

  /**
   * Names of fields injected into the patched class, spliced into the generated source. This map
   * is keyed by wrapper class name and holds a WeakReference to a single interface.
   */
  private static final String fieldWrapperClassToInterfacesMap = "__wrapperNameToInterfaceMap";
  /**
   * Maps an interface to the collection ReloaderUtil.withParentInterfaces returned for it;
   * beforeCheck and __isMainEvent iterate it.
   */
  private static final String fieldInterfaceToParentInterfacesMap = "__interfaceToParentInterfacesMap";
  /**
   * Maps an interface to its generated wrapper class; __redefine reads it to know which class to
   * regenerate.
   */
  private static final String fieldInterfaceToWrapperClassMap = "__interfaceToWrapperClassMap";
  /**
   * Maps an interface to its EJBWrapperType; __redefine derives remote versus local from it.
   */
  private static final String fieldInterfaceToWrapperTypeMap = "__interfaceToWrapperTypeMap";
  /**
   * Reverse index from a parent interface to the registered interfaces listing it, so onClassEvent
   * can go from a changed class to the wrappers affected.
   */
  private static final String fieldParentInterfaceToInterfacesMap = "__parentInterfaceToInterfacesMap";
  /**
   * The __redefine source names this field and __orchestrator literally instead of through these
   * constants, so a rename must change both places.
   */
  private static final String fieldMethodGenerateClassBytes = "__methodGenerateClassBytes";
  private static final String fieldOrchestrator = "__orchestrator";

  /** {@inheritDoc} */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // When WebsphereUtil reports no EJB orchestrator for this loader, the class is returned
    // unmodified; the steps below reference EJBMDOrchestrator types.
    if (!WebsphereUtil.hasEJBOrchestrator(cl)) {
      log.log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }

    // These imports let the injected source use short names such as Map, WeakReference, Field,
    // ReloaderFactory, EJBWrapperType and BeanMetaData. They must be in place before any
    // CtField.make or CtNewMethod.make call below.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.ibm.ws.ejbcontainer.jitdeploy");
    cp.importPackage("com.ibm.ws.ejbcontainer");
    cp.importPackage("com.ibm.ws.runtime.component");
    cp.importPackage("com.ibm.ws.metadata.ejb");
    cp.importPackage("com.ibm.ejs.container");
    cp.importPackage("com.ibm.ejs.container.util");

    // Makes the patched class a ReloadCheckListener (beforeCheck) and a ClassEventListener
    // (priority, onClassEvent); the interface names come from the cached Class fields, filled on
    // first use through classForName.
    ctClass.addInterface(cp.get(reloadCheckListenerClass != null ? reloadCheckListenerClass.getName() : (reloadCheckListenerClass = classForName("org.zeroturnaround.javarebel.ReloadCheckListener")).getName()));
    ctClass.addInterface(cp.get(classEventListenerClass != null ? classEventListenerClass.getName() : (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener")).getName()));

    // Static logger for the injected code; calls to jrLogger.isEnabled guard the costlier log
    // messages built from lists and names.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere855-EJB\");", ctClass));

    // The wrapper-name map has String keys and weak interface values. The four maps keyed by
    // interface Class use WeakHashMap so their keys do not keep an interface class reachable.
    // Collections.synchronizedMap makes each single get or put synchronized.
    ctClass.addField(CtField.make("private Map " + fieldWrapperClassToInterfacesMap + " = Collections.synchronizedMap(new HashMap());", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToParentInterfacesMap + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToWrapperClassMap + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToWrapperTypeMap + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldParentInterfaceToInterfacesMap + " = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    // Order matters: isHome, __methodGenerateClassBytes and __orchestrator must exist before the
    // constructor code and __redefine that read them are compiled, since Javassist resolves names
    // when compiling.
    storeIsHomeIfNeeded(cp, ctClass);
    storeGenerateClassClassBytesMethodReference(ctClass);
    storeInitializeBeanMethodReferences(ctClass, cp);

    registerWrappers(cp, ctClass);
    implementEventListeners(cp, ctClass);
  }

  /**
   * Adds isHome and fills it from the constructor's eighth argument, the boolean $8, so the
   * constructor after-code and __redefine can choose home interfaces instead of component or
   * business ones.
   */
  private void storeIsHomeIfNeeded(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private boolean isHome = false;", ctClass));

    // Lookup by parameter types; getConstructor finds the same constructor by descriptor, and if
    // the container class lacks it NotFoundException aborts processing.
    CtConstructor ctor = ctClass.getDeclaredConstructor(new CtClass[] {cp.get("java.lang.Class"),
        cp.get("java.lang.Class"),
        cp.get("com.ibm.ejs.container.BeanId"),
        cp.get("com.ibm.ejs.container.BeanMetaData"),
        cp.get("com.ibm.ws.ejbcontainer.EJBPMICollaborator"),
        cp.get("com.ibm.ejs.container.EJSContainer"),
        cp.get("com.ibm.ejs.container.WrapperManager"),
        cp.get(boolean.class.getName())});

    ctor.insertBefore("this.isHome = $8;");
  }

  /**
   * Adds __register and appends registration code to the eight-argument constructor, so each
   * wrapper-common instance registers its wrapper classes as soon as it is constructed.
   */
  private void registerWrappers(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // __register records a wrapper only when the interface, the wrapper or one of the interface's
    // parents is reloadable; the parent loop stops once skip turns false. Example: a
    // non-reloadable interface and wrapper with one reloadable parent give skip false. All four
    // forward maps are then filled, the interface is listed under each parent, this becomes the
    // wrapper's reload-check listener, and true is returned.
    String methodRegister = "__register";

    // The reverse-index loop creates a list for a parent on first sight and appends the interface,
    // so one parent can lead onClassEvent to several registered interfaces.
    ctClass.addMethod(CtNewMethod.make(""
        + "private boolean " + methodRegister + "(Class iface, Class wrapper, Object type) {"
        + "  Collection ifaces = " + (reloaderUtilClass != null ? reloaderUtilClass.getName() : (reloaderUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ReloaderUtil")).getName()) + ".withParentInterfaces(iface);"
        + "  boolean skip = !ReloaderFactory.getInstance().isReloadableClass(iface) && !ReloaderFactory.getInstance().isReloadableClass(wrapper);"

        + "  for (Iterator it = ifaces.iterator(); skip && it.hasNext(); ) {"
        + "    Class i = (Class) it.next();"
        + "    skip = skip & !ReloaderFactory.getInstance().isReloadableClass(i);"
        + "  }"

        + "  if (skip) {"
        + "    if (jrLogger.isEnabled())"
        + "      jrLogger.log(\"Skipped registration for \" + wrapper.getName() + \" with \" + iface.getName());"
        + "    return false;"
        + "  }"

        + "  " + fieldWrapperClassToInterfacesMap + ".put(wrapper.getName(), new WeakReference(iface));"
        + "  " + fieldInterfaceToParentInterfacesMap + ".put(iface, ifaces);"
        + "  " + fieldInterfaceToWrapperClassMap + ".put(iface, wrapper);"
        + "  " + fieldInterfaceToWrapperTypeMap + ".put(iface, type);"

        + "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
        + "    Class i = (Class) it.next();"
        + "    Collection list = (Collection) " + fieldParentInterfaceToInterfacesMap + ".get(i);"
        + "    if (list == null) {"
        + "       list = new ArrayList();"
        + "       " + fieldParentInterfaceToInterfacesMap + ".put(i, list);"
        + "    }"
        + "    list.add(iface);"
        + "  }"

        + "  ReloaderFactory.getInstance().addReloadCheckListener(wrapper, this);"

        + "  if (jrLogger.isEnabled())"
        + "    jrLogger.log(\"Registered \" + wrapper.getName() + \" with \" + iface.getName());"
        + "  return true;"
        + "}", ctClass));

    // Holds the DispatchingClassEventListener created in the constructor, which forwards class
    // events to onClassEvent2 by method name.
    ctClass.addField(CtField.make("private " + (classEventListenerClass != null ? classEventListenerClass.getName() : (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener")).getName()) + " __jrDependentCel = null;", ctClass));

    // Runs at the end of the constructor. $1 and $2 are the first two Class arguments, paired with
    // remote and local interfaces. skip stays true only if no __register call succeeds, and it
    // affects only logging, since both listeners are registered either way. Version-30-and-later
    // modules register business wrappers (non-home only) and use LOCAL_BEAN when the interface is
    // the bean class itself. When JrEJBModuleMetaData reports the J2EE name as a duplicate, they
    // return before registering anything.
    getConstructor(ctClass).insertAfter(""
        + "{"
        + "  com.ibm.ejs.container.BeanMetaData bmd = ivBMD;"

        // Component (home, remote and local) wrappers of pre-3.0 modules
        + "  if (ivBMD.ivModuleVersion < 30) {"
        + "    boolean skip = true;"
        + "    if ($1 != null) {"
        + "      Class iface = isHome ? bmd.homeInterfaceClass : bmd.remoteInterfaceClass;"
        + "      EJBWrapperType type = isHome ? EJBWrapperType.REMOTE_HOME : EJBWrapperType.REMOTE;"
        + "      skip = skip & !" + methodRegister + "(iface, $1, type);"
        + "    }"
        + "    if ($2 != null) {"
        + "      Class iface = isHome ? bmd.localHomeInterfaceClass : bmd.localInterfaceClass;"
        + "      EJBWrapperType type = isHome ? EJBWrapperType.LOCAL_HOME : EJBWrapperType.LOCAL;"
        + "      skip = skip & !" + methodRegister + "(iface, $2, type);"
        + "    }"
        + "    ReloaderFactory.getInstance().addClassReloadListener(" + (classEventListenerUtilClass != null ? classEventListenerUtilClass.getName() : (classEventListenerUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil")).getName()) + ".bindContextClassLoader(this));"
        + "    __jrDependentCel = new " + (dispatchingClassEventListenerClass != null ? dispatchingClassEventListenerClass.getName() : (dispatchingClassEventListenerClass = classForName("org.zeroturnaround.jrebel.websphere855.util.DispatchingClassEventListener")).getName()) + "(this, \"onClassEvent2\", 0);"
        + "    ReloaderFactory.getInstance().addClassReloadListener(" + (classEventListenerUtilClass != null ? classEventListenerUtilClass.getName() : (classEventListenerUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil")).getName()) + ".bindContextClassLoader(__jrDependentCel));"
        + "    if (!skip && !isHome) {"
        + "      jrLogger.echo(\"Watching EJB '\" + ivBMD.enterpriseBeanClassName + \"' for changes\");"
        + "    }"
        + "    if (skip) {"
        + "      jrLogger.log(\"Not watching EJB '\" + ivBMD.enterpriseBeanClassName + \"' for changes, no reloadable dependency found.\");"
        + "    }"
        + "  }"

        // Business interface wrappers of 3.0 and later modules
        + "  if (ivBMD.ivModuleVersion >= 30 && !isHome) {"

        + "    boolean skip = true;"
        + "    com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();"

        + "    if (mmd instanceof org.zeroturnaround.jrebel.websphere855.ejb.JrEJBModuleMetaData) {"
        + "      boolean wrapperAlreadyRegistered = ((org.zeroturnaround.jrebel.websphere855.ejb.JrEJBModuleMetaData) mmd).jrOnWrapperCreatedIsDuplicate(bmd.getJ2EEName());"
        + "      if (wrapperAlreadyRegistered)"
        + "        return;"
        + "    }"

        + "    Class[] ifaces =   bmd.ivBusinessRemoteInterfaceClasses;"
        + "    Class[] wrappers = bmd.ivBusinessRemoteImplClasses;"
        + "    if (wrappers != null) {"
        + "      for (int i = 0; i < wrappers.length; i++) {"
        + "        skip = skip & !" + methodRegister + "(ifaces[i], wrappers[i], EJBWrapperType.BUSINESS_REMOTE);"
        + "      }"
        + "    }"
        + "    ifaces =   bmd.ivBusinessLocalInterfaceClasses;"
        + "    wrappers = bmd.ivBusinessLocalImplClasses;"
        + "    EJBWrapperType wrapperType = bmd.ivLocalBean ? EJBWrapperType.LOCAL_BEAN : EJBWrapperType.BUSINESS_LOCAL;"
        + "    if (wrappers != null) {"
        + "      for (int i = 0; i < wrappers.length; i++) {"
        + "        skip = skip & !" + methodRegister + "(ifaces[i], wrappers[i], (bmd.ivLocalBean && ifaces[i] == bmd.enterpriseBeanClass) ? EJBWrapperType.LOCAL_BEAN : EJBWrapperType.BUSINESS_LOCAL);"
        + "      }"
        + "    }"
        + "    ReloaderFactory.getInstance().addClassReloadListener(" + (classEventListenerUtilClass != null ? classEventListenerUtilClass.getName() : (classEventListenerUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil")).getName()) + ".bindContextClassLoader(this));"
        + "    __jrDependentCel = new " + (dispatchingClassEventListenerClass != null ? dispatchingClassEventListenerClass.getName() : (dispatchingClassEventListenerClass = classForName("org.zeroturnaround.jrebel.websphere855.util.DispatchingClassEventListener")).getName()) + "(this, \"onClassEvent2\", 0);"
        + "    ReloaderFactory.getInstance().addClassReloadListener(" + (classEventListenerUtilClass != null ? classEventListenerUtilClass.getName() : (classEventListenerUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil")).getName()) + ".bindContextClassLoader(__jrDependentCel));"
        + "    if (!skip) {"
        + "      jrLogger.echo(\"Watching EJB3 '\" + ivBMD.enterpriseBeanClassName + \"' for changes\");"
        + "    } else {"
        + "      jrLogger.info(\"Not watching EJB3 '\" + ivBMD.enterpriseBeanClassName + \"' for changes, no reloadable dependency found.\");"
        + "    }"
        + "  }"
        + "}"
        + "");
  }

  /**
   * Finds the same eight-argument constructor as storeIsHomeIfNeeded, by JVM descriptor; the
   * trailing Z is the boolean copied into isHome.
   */
  private CtConstructor getConstructor(CtClass ctClass) throws NotFoundException {
    CtConstructor result = ctClass.getConstructor("(Ljava/lang/Class;Ljava/lang/Class;Lcom/ibm/ejs/container/BeanId;Lcom/ibm/ejs/container/BeanMetaData;Lcom/ibm/ws/ejbcontainer/EJBPMICollaborator;Lcom/ibm/ejs/container/EJSContainer;Lcom/ibm/ejs/container/WrapperManager;Z)V");
    return result;
  }

  /**
   * addRedefineMethod runs first because the onClassEvent source compiled later calls the
   * __redefine method it creates, and __isMainEvent is added before onClassEvent for the same
   * reason.
   */
  private void implementEventListeners(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodRedefine = addRedefineMethod(cp, ctClass);

    // Called before the reloader checks a class. For a registered wrapper name it first checks
    // every parent interface of the wrapper's interface, so interface edits are loaded before the
    // wrapper; an unknown name or a cleared WeakReference does nothing.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void beforeCheck(ClassLoader cl, String className) {"
        + "  Reference ref = (Reference) " + fieldWrapperClassToInterfacesMap + ".get(className);"
        + "  if (ref != null) {"
        + "    Class iface = (Class) ref.get();"
        + "    if (iface != null) {"
        + "      Collection ifaces = (Collection) " + fieldInterfaceToParentInterfacesMap + ".get(iface);"
        + "      for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
        + "        ReloaderFactory.getInstance().checkAndReload((Class) it.next());"
        + "      }"
        + "    }"
        + "  }"
        + "}", ctClass));

    // __isMainEvent reloads each parent of iface and returns false if a parent other than the one
    // that raised the event is also being reloaded. Example: iface X with parents {P, Q}; an event
    // for P while Q is reloading returns false, so this event skips regenerating X.
    String methodIsMainEvent = "__isMainEvent";
    ctClass.addMethod(CtNewMethod.make(""
        + "private boolean " + methodIsMainEvent + "(Class iface, Class thisParentIface) {"
        + "  Reloader reloader = ReloaderFactory.getInstance();"
        + "  Collection ifaces = (Collection) " + fieldInterfaceToParentInterfacesMap + ".get(iface);"
        + "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
        + "    Class parentIface = (Class) it.next();"
        + "    reloader.checkAndReload(parentIface);"
        + "    if (!parentIface.equals(thisParentIface) && reloader.isReloadingClass(parentIface)) {"
        + "      return false;"
        + "    }"
        + "  }"
        + "  return true;"
        + "}", ctClass));

    implementClassEventListener(ctClass, methodRedefine, methodIsMainEvent);
  }

  /**
   * Adds the ClassEventListener methods and their helpers; the priority value 1000 is also what
   * onClassEvent passes to blockReloadListeners.
   */
  private void implementClassEventListener(CtClass ctClass, String methodRedefine, String methodIsMainEvent) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(""
        + "public int priority() { "
        + "  return 1000;"
        + "}", ctClass));

    // Asks the reloader to check clazz and then each entry of clazzes; a null array is skipped.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void checkAndReload(Class clazz, Class[] clazzes) {"
        + "  Reloader r = ReloaderFactory.getInstance();"
        + "  r.checkAndReload(clazz);"
        + "  if (clazzes != null) {"
        + "    for (int i = 0; i < clazzes.length; i++) {"
        + "      r.checkAndReload(clazzes[i]);"
        + "    }"
        + "  }"
        + "}", ctClass));

    // Checks every interface the bean metadata lists (component, business, endpoint and both
    // homes), so their newest versions are loaded before metadata is rebuilt or wrappers are
    // regenerated.
    ctClass.addMethod(CtNewMethod.make(""
    + "public void ensureClassesAreLoaded() {"
    + "  checkAndReload(ivBMD.localInterfaceClass, ivBMD.ivBusinessLocalInterfaceClasses);"
    + "  checkAndReload(ivBMD.remoteInterfaceClass, ivBMD.ivBusinessRemoteInterfaceClasses);"
    + "  checkAndReload(ivBMD.webserviceEndpointInterfaceClass, null);"
    + "  checkAndReload(ivBMD.localHomeInterfaceClass, null);"
    + "  checkAndReload(ivBMD.homeInterfaceClass, null);"
    + "}", ctClass));


    // Reached through the DispatchingClassEventListener by name, so the string "onClassEvent2" in
    // the constructor code must match. It reads EJBContainerImpl's static __instance and invokes
    // jrReconfigureEJB reflectively while holding the "refreshing-" monitor keyed by this object's
    // identity. The finally block releases the monitor, and onClassEvent ignores events meanwhile.
    // For interceptors, break stops at the first match so reconfiguration runs once.
    ctClass.addMethod(CtNewMethod.make(""
        // Reconfigures the bean metadata when the bean class or one of its interceptor classes changes
        + "public void onClassEvent2(int eventType, Class klass) {"
        + "  if (klass == ivBMD.enterpriseBeanClass) {"
        + "    ensureClassesAreLoaded();"
        + "    jrLogger.echo(\"Updating EJB metadata for: \" + ivBMD.j2eeName);"
        + "    Field conImplField = EJBContainerImpl.class.getDeclaredField(\"__instance\");"
        + "    EJBContainerImpl conImpl = (EJBContainerImpl) conImplField.get(null);"
        + "    Method reconfigureMethod = EJBContainerImpl.class.getDeclaredMethod(\"jrReconfigureEJB\", new Class[] { BeanMetaData.class });"
        + "    " + (websphereUtilClass != null ? websphereUtilClass.getName() : (websphereUtilClass = classForName("org.zeroturnaround.jrebel.websphere855.WebsphereUtil")).getName()) + ".setAccessible(reconfigureMethod);"
        + "    try {"
        + "      MonitorUtil.enter(\"refreshing-\"+MiscUtil.identityToString($0));"
        + "      reconfigureMethod.invoke(conImpl, new Object[] { ivBMD });"
        + "    } finally {"
        + "      MonitorUtil.exit(\"refreshing-\"+MiscUtil.identityToString($0));"
        + "    }"
        + "  } else if (ivBMD.ivInterceptorMetaData != null && ivBMD.ivInterceptorMetaData.ivInterceptorClasses != null) {"
        + "    for (int i = 0; i < ivBMD.ivInterceptorMetaData.ivInterceptorClasses.length; i++) {"
        + "      if (klass == ivBMD.ivInterceptorMetaData.ivInterceptorClasses[i]) {"
        + "        ensureClassesAreLoaded();"
        + "        jrLogger.echo(\"Updating EJB metadata for: \" + ivBMD.j2eeName);"
        + "        Field conImplField = EJBContainerImpl.class.getDeclaredField(\"__instance\");"
        + "        EJBContainerImpl conImpl = (EJBContainerImpl) conImplField.get(null);"
        + "        Method reconfigureMethod = EJBContainerImpl.class.getDeclaredMethod(\"jrReconfigureEJB\", new Class[] { BeanMetaData.class });"
        + "        " + (websphereUtilClass != null ? websphereUtilClass.getName() : (websphereUtilClass = classForName("org.zeroturnaround.jrebel.websphere855.WebsphereUtil")).getName()) + ".setAccessible(reconfigureMethod);"
        + "        try {"
        + "          MonitorUtil.enter(\"refreshing-\"+MiscUtil.identityToString($0));"
        + "          reconfigureMethod.invoke(conImpl, new Object[] { ivBMD });"
        + "        } finally {"
        + "          MonitorUtil.exit(\"refreshing-\"+MiscUtil.identityToString($0));"
        + "        }"
        + "        break;"
        + "      }"
        + "    }"
        + "  }"
        + "}", ctClass));

    // Finds the interfaces registered under the changed class as a parent. It does nothing for
    // unknown classes or while this instance is refreshing in onClassEvent2. Each interface
    // passing __isMainEvent is regenerated by __redefine; a Throwable from one interface is logged
    // and the loop goes on to the next.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void onClassEvent(int eventType, Class klass) {"
        + "  ReloaderFactory.getInstance().blockReloadListeners(priority());"
        + "  Collection ifaces = (Collection) " + fieldParentInterfaceToInterfacesMap + ".get(klass);"
        + "  if (ifaces != null && !MonitorUtil.isActive(\"refreshing-\"+MiscUtil.identityToString($0))) {"
        + "    ensureClassesAreLoaded();"
        + "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
        + "      Class iface = (Class) it.next();"
        + "      try {"
        + "        if (" + methodIsMainEvent + "(iface, klass)) {"
        + "          " + methodRedefine + "(iface);"
        + "        } else if (jrLogger.isEnabled()) {"
        + "          jrLogger.log(\"Skipping reloading event for class '\" + klass.getName() + \"'\");"
        + "        }"
        + "      } catch (Throwable t) {"
        + "        jrLogger.errorEcho(t);"
        + "      }"
        + "    }"
        + "  }"
        + "}", ctClass));
  }

  /**
   * Adds the method-info helpers, a hook on EJBMDOrchestrator and __redefine, and returns
   * __redefine's name for onClassEvent to splice in.
   */
  private String addRedefineMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The helper writes methodInfos into target only when its class is exactly wrapperClass, not a
    // subclass, and it is an EJSWrapperBase; a failed write is logged, not thrown, so the
    // remaining wrappers still update.
    String methodSetMethodInfosIfNeeded = "__setMethodInfosIfNeeded";
    ctClass.addMethod(CtNewMethod.make(""
        + "private void " + methodSetMethodInfosIfNeeded + "("
        + "    java.lang.reflect.Field methodInfosField, Object target, Class wrapperClass, Object[] methodInfos) {"
        + "  if (target != null && target.getClass() == wrapperClass && com.ibm.ejs.container.EJSWrapperBase.class.isInstance(target)) {"
        + "    try {"
        + "      methodInfosField.set(target, methodInfos);"
        + "    } catch (Exception e) {"
        + "      jrLogger.log(\"Failed to set infos on: \" + target);"
        + "      jrLogger.error(e);"
        + "    }"
        + "  }"
        + "}", ctClass));

    // __redefine calls this by the literal name "__setMethodInfos", so the two must stay equal.
    // The methodInfos field of EJSWrapperBase is opened once and offered to every wrapper this
    // instance holds; null or non-matching ones are skipped by the helper.
    String methodSetMethodInfos = "__setMethodInfos";
    ctClass.addMethod(CtNewMethod.make(""
        + "private void " + methodSetMethodInfos + "(Class wrapperClass, Object[] methodInfos) {"
        + "  Field methodInfosField = EJSWrapperBase.class.getDeclaredField(\"methodInfos\");"
        + "  " + (websphereUtilClass != null ? websphereUtilClass.getName() : (websphereUtilClass = classForName("org.zeroturnaround.jrebel.websphere855.WebsphereUtil")).getName()) + ".setAccessible(methodInfosField);"

        // Update every wrapper instance whose class is the regenerated wrapper class
        + "  " + methodSetMethodInfosIfNeeded + "(methodInfosField, this.remoteWrapper, wrapperClass, methodInfos);"
        + "  " + methodSetMethodInfosIfNeeded + "(methodInfosField, this.ivRemoteObject, wrapperClass, methodInfos);"
        + "  " + methodSetMethodInfosIfNeeded + "(methodInfosField, this.localWrapper, wrapperClass, methodInfos);"
        + "  if (this.ivBusinessLocal != null) {"
        + "    for (int i = 0; i < this.ivBusinessLocal.length; i++) {"
        + "      " + methodSetMethodInfosIfNeeded + "(methodInfosField, this.ivBusinessLocal[i], wrapperClass, methodInfos);"
        + "    }"
        + "  }"
        + "  if (this.ivBusinessRemote != null) {"
        + "    for (int i = 0; i < this.ivBusinessRemote.length; i++) {"
        + "      " + methodSetMethodInfosIfNeeded + "(methodInfosField, this.ivBusinessRemote[i], wrapperClass, methodInfos);"
        + "    }"
        + "  }"
        + "}", ctClass));

    // The hook added to EJBMDOrchestrator has an empty body; it lets the __orchestrator call in
    // __redefine compile and, as added here, does no work.
    CtClass EJBMDOrchestrator = cp.get("com.ibm.ws.metadata.ejb.EJBMDOrchestrator");
    EJBMDOrchestrator.addMethod(CtNewMethod.make(""
        + "public void jrReProcessMethodMetadata(com.ibm.ejs.container.BeanMetaData bmd) {}",
        EJBMDOrchestrator));

    // isRemote comes from the type name: REMOTE, REMOTE_HOME and BUSINESS_REMOTE give true, the
    // local kinds false. Method infos are read after the metadata hook runs. A seven-parameter
    // generateClassBytes gets a one-element Class[] and a typed EJBMethodInfoImpl[] copy.
    // Otherwise it gets the interface, the raw array and a Boolean that is false only for
    // BUSINESS_LOCAL beans whose type is not 2. Redefinition needs non-null bytes, but
    // __setMethodInfos runs even after a failure.
    String methodRedefine = "__redefine";
    ctClass.addMethod(CtNewMethod.make(""
        + "private void " + methodRedefine + "(Class iface) {"
        + "  Class wrapperClass = (Class) " + fieldInterfaceToWrapperClassMap + ".get(iface);"
        + "  jrLogger.echoPrefix(\"Regenerating EJB class '\" + wrapperClass.getName() + \"'\");"
        + "  EJBWrapperType wrapperType = (EJBWrapperType) " + fieldInterfaceToWrapperTypeMap + ".get(iface);"

        + "  boolean isRemote = wrapperType.toString().indexOf(\"REMOTE\") != -1;"

        + "  com.ibm.ejs.container.BeanMetaData bmd = ivBMD;"

        + "  Method[] methods = null;"
        + "  {"
        + "    Class componentInterface;"
        + "    Class[] businessInterfaces;"

        + "    if (isHome) {"
        + "      componentInterface = isRemote ? bmd.homeInterfaceClass : bmd.localHomeInterfaceClass;"
        + "      businessInterfaces = null;"
        + "    } else {"
        + "      componentInterface = isRemote ? bmd.remoteInterfaceClass : bmd.localInterfaceClass;"
        + "      businessInterfaces = isRemote ? bmd.ivBusinessRemoteInterfaceClasses : bmd.ivBusinessLocalInterfaceClasses;"
        + "    }"
        + "    methods = com.ibm.ejs.container.util.DeploymentUtil.getMethods(componentInterface, businessInterfaces);"
        + "  }"

        + "  if (jrLogger.isEnabled()) {"
        + "    String s = (methods == null ? \"null\" : Arrays.asList(methods).toString());"
        + "    jrLogger.log(\"methods: \" + s);"
        + "  }"

        + "  if (!isHome) {"
        + "    try {"
        + "      __orchestrator.jrReProcessMethodMetadata(ivBMD);"
        + "    } catch (Throwable t) {"
        + "      jrLogger.echo(\"Could not update bean meta data for '\" + ivBMD.enterpriseBeanClassName + \"'\");"
        + "      jrLogger.errorEcho(t);"
        + "    }"
        + "  }"

        + "  Object[] methodInfos = null;"
        + "  if (isHome) {"
        + "    methodInfos = isRemote ? bmd.homeMethodInfos : bmd.localHomeMethodInfos;"
        + "  } else {"
        + "    methodInfos = isRemote ? bmd.methodInfos : bmd.localMethodInfos;"
        + "  }"

        + "  if (jrLogger.isEnabled()) {"
        + "    String s = (methodInfos == null ? \"null\" : Arrays.asList(methodInfos).toString());"
        + "    jrLogger.log(\"method infos: \" + s);"
        + "  }"

        + "  String ejbClassName = isHome ? bmd.homeBeanClass.getName() : bmd.enterpriseBeanClassName;"

        + "  byte[] bytecode = null;"
        + "  Object[] args = null;"
        + "  if (__methodGenerateClassBytes.getParameterTypes().length == 7) {"
        
        // The seven-argument generateClassBytes takes a Class[] and typed EJBMethodInfoImpl[]
        + "com.ibm.ejs.container.EJBMethodInfoImpl[] ejbMethodInfos = new com.ibm.ejs.container.EJBMethodInfoImpl[methodInfos.length];"
        + "for (int i = 0; i < methodInfos.length; i++) {"
        + "  ejbMethodInfos[i] = (com.ibm.ejs.container.EJBMethodInfoImpl) methodInfos[i];"
        + "}"

        + "    args = new Object[] {"
        + "        wrapperClass.getName(),"
        + "new Class[]{iface},"
        + "wrapperType,"
        + "methods,"
        + "ejbMethodInfos,"
        + "ejbClassName,"
        + "bmd.j2eeName.toString()"
        + "};"
        + "  } else {"
        + "    boolean isNamingCacheable = true;"
        + "    if (wrapperType == EJBWrapperType.BUSINESS_LOCAL) {"
        + "      isNamingCacheable = (bmd.type == 2);"
        + "    }"
        + "    args = new Object[] {"
        + "        wrapperClass.getName(),"
        + "        iface,"
        + "        wrapperType,"
        + "        methods,"
        + "        methodInfos,"
        + "        ejbClassName,"
        + "        bmd.j2eeName.toString(),"
        + "        Boolean.valueOf(isNamingCacheable)"
        + "    };"
        + "  }"

        + "  try {"
        + "    bytecode = (byte[]) __methodGenerateClassBytes.invoke(null, args);"
        + "  } catch (Throwable t) {"
        + "    jrLogger.echo(\"Could not regenerate EJB class '\" + wrapperClass.getName() + \"'\");"
        + "    jrLogger.errorEcho(t);"
        + "  }"

        + "  try {"
        + "    if (bytecode != null)"
        + "      IntegrationFactory.getInstance().redefineReloadableClass(wrapperClass, bytecode);"
        + "  } catch (Throwable t) {"
        + "    jrLogger.echo(\"Could not redefine EJB class '\" + wrapperClass.getName() + \"'\");"
        + "    jrLogger.errorEcho(t);"
        + "  }"

        + "__setMethodInfos(wrapperClass, methodInfos);"

        + "}", ctClass));

    return methodRedefine;
  }

  /**
   * Adds static __methodGenerateClassBytes and fills it in the static initializer by scanning
   * EJBWrapper's declared methods for generateClassBytes. __redefine branches on its parameter
   * count. If several overloads exist, the last returned by getDeclaredMethods wins; if none
   * exists, the field stays null.
   */
  private void storeGenerateClassClassBytesMethodReference(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make(""
        + "private static Method " + fieldMethodGenerateClassBytes + ";",
        ctClass));

    ctClass.getClassInitializer().insertAfter(""
        + "{"
        + "  Class clazz = com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapper.class;"
        + "  Method[] methods = clazz.getDeclaredMethods();"
        + "  for (int i = 0; i < methods.length; i++) {"
        + "    Method method = methods[i];"
        + "    if (\"generateClassBytes\".equals(method.getName())) {"
        + "      " + (websphereUtilClass != null ? websphereUtilClass.getName() : (websphereUtilClass = classForName("org.zeroturnaround.jrebel.websphere855.WebsphereUtil")).getName()) + ".setAccessible(method);"
        + "      " + fieldMethodGenerateClassBytes + " = method;"
        + "      jrLogger.log(\"Found \" + method);"
        + "    }"
        + "  }"
        + "}");
  }

  /**
   * Adds a static __orchestrator, one WASEJBMDOrchestrator per patched class shared by all its
   * instances, on which __redefine calls jrReProcessMethodMetadata.
   */
  private void storeInitializeBeanMethodReferences(CtClass ctClass, ClassPool cp) throws CannotCompileException {
    ctClass.addField(CtField.make(""
        + "private static EJBMDOrchestrator " + fieldOrchestrator + " = new WASEJBMDOrchestrator(new java.util.HashSet(),null);",
        ctClass));
  }

  // ----------------------------------------------------------------------------------------------------
  // Cached class lookups
  // ----------------------------------------------------------------------------------------------------

  static Class reloadCheckListenerClass;

  /**
   * Each cache is filled on first use by the ternary-with-assignment pattern at its use sites; the
   * fields are unsynchronized, so a concurrent first use just repeats the Class.forName lookup.
   */
  static Class classEventListenerClass;

  static Class reloaderUtilClass;

  static Class classEventListenerUtilClass;

  static Class dispatchingClassEventListenerClass;

  static Class websphereUtilClass;

  /**
   * Resolves through Class.forName, so the name is loaded by this processor's own class loader,
   * not the loader passed to process.
   */
  static Class classForName(String className) {
    try {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        // initCause returns Throwable, so the result goes through the outer catch and rethrow,
        // keeping the ClassNotFoundException as the cause.
        throw new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Throws the given Throwable as-is: the cast to T is erased, so checked exceptions pass without
   * wrapping. The RuntimeException return type lets callers write throw rethrow(t) so the compiler
   * sees that path end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
