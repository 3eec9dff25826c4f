/*
 * Patches the EJB container's wrapper-holder class while it loads so that EJB wrapper classes are
 * regenerated and redefined when their business, component or home interfaces change. process adds
 * bookkeeping maps, a flag for the home case and cached reflective handles to container internals,
 * in that order. It then injects constructor code that records each wrapper class against its
 * interface and parent interfaces and registers the instance with ReloaderFactory. The injected
 * beforeCheck and onClassEvent methods use those maps to rebuild bean metadata, regenerate the
 * wrapper bytecode, redefine the class and push fresh method infos into the live wrapper objects.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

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
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

/**
 * Each step below compiles Javassist source text against the class being patched, so a step can
 * refer only to fields and methods that an earlier step has already added.
 */
public class EJSWrapperCommonCBP extends JavassistClassBytecodeProcessor {

  /**
   * Logs while the bytecode is being patched; the patched class gets its own jrLogger field for
   * messages at run time.
   */
  private static final Logger log = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");

  /** Maps wrapper class name to its interface. */
  private static final String fieldWrapperNameToInterfaceMap = "__wrapperNameToInterfaceMap";

  /** Maps interface -> all parent business interfaces. */
  private static final String fieldInterfaceToParentInterfacesMap = "__interfaceToParentInterfacesMap";

  /** Maps interface -> wrapper class. */
  private static final String fieldInterfaceToWrapperClassMap = "__interfaceToWrapperClassMap";

  /** Maps interface -> wrapper type. */
  private static final String fieldInterfaceToWrapperTypeMap = "__interfaceToWrapperTypeMap";

  /** Maps parent interface -> all children business interfaces. */
  private static final String fieldParentInterfaceToInterfacesMap = "__parentInterfaceToInterfacesMap";

  /** Method reference for generating class bytecode. */
  private static final String fieldMethodGenerateClassBytes = "__methodGenerateClassBytes";

  /** Meta data orchestrator. */
  private static final String fieldOrchestrator = "__orchestrator";

  /** Method reference for initializing bean method meta data. */
  private static final String fieldMethodInitializeBeanMethodMD = "__methodInitializeBeanMethodMD";

  /** Method reference for post-processing local bean method data. */
  private static final String fieldMethodPostProcessLocalBeanMethodData = "__methodPostProcessLocalBeanMethodData";

  /** Method reference for post-processing remote bean method data. */
  private static final String fieldMethodPostProcessRemoteBeanMethodData = "__methodPostProcessRemoteBeanMethodData";

  /**
   * The call order matters: the maps and static handles must exist before registerWrappers and
   * implementEventListeners compile source that names them. The three store methods each append to
   * the static initializer, so their lookups run in the order they are inserted.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // If the metadata orchestrator is missing from this loader, the class is left entirely
    // unpatched, because every later step depends on orchestrator classes.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      log.log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }
    // These imports let the injected source use short names such as Map, WeakReference, Method,
    // Reloader and EJBWrapperType.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.ibm.ws.ejbcontainer.jitdeploy");

    // implements ReloadCheckListener and ClassEventListener
    ctClass.addInterface(cp.get((reloadCheckListenerClass != null ? reloadCheckListenerClass : (reloadCheckListenerClass = classForName("org.zeroturnaround.javarebel.ReloadCheckListener"))).getName()));
    // The Class objects are resolved lazily and cached in static fields, and only their names are
    // passed to the pool; beforeCheck, priority and onClassEvent, added later, provide the methods
    // these interfaces declare.
    ctClass.addInterface(cp.get((classEventListenerClass != null ? classEventListenerClass : (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener"))).getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));
    // Keyed by wrapper class name, because beforeCheck receives only a name; the values are
    // WeakReferences, so this map does not keep an interface class reachable.
    ctClass.addField(CtField.make("private Map " + fieldWrapperNameToInterfaceMap + " = new HashMap();", ctClass));
    // The interface-keyed maps are WeakHashMaps, so an entry drops out once its interface Class is
    // no longer reachable elsewhere.
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToParentInterfacesMap + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToWrapperClassMap + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToWrapperTypeMap + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldParentInterfaceToInterfacesMap + " = new WeakHashMap();", ctClass));

    // storeIsHomeIfNeeded must run first, because the constructor code added by registerWrappers
    // and the generated __update and __redefine all read isHome.
    storeIsHomeIfNeeded(cp, ctClass);
    storeGenerateClassClassBytesMethodReference(ctClass);
    storeInitializeBeanMethodReferences(ctClass, cp);
    storePostProcessMethodReferences(ctClass);
    registerWrappers(cp, ctClass);
    implementEventListeners(cp, ctClass);
  }

  /**
   * Makes an isHome field exist in every variant. If the class already declares one it is used
   * unchanged; otherwise a field is added and filled from the constructor's eighth, boolean
   * argument. Only the eight-argument constructor is looked up here, so a class lacking both the
   * field and that constructor makes getDeclaredConstructor throw and aborts process.
   */
  private void storeIsHomeIfNeeded(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // WAS7 has field isHome (which WAS8 doesn't have)
    String fieldName = "isHome";
    try {
      ctClass.getDeclaredField(fieldName);
      log.log("Field '" + fieldName + "' exists, looks like it's WAS 7 or earlier");
    } catch (NotFoundException e) {
      log.log("Field '" + fieldName + "' does not exist, looks like it's WAS 8");
      ctClass.addField(CtField.make("private boolean " + fieldName + " = false;", ctClass));

      // set the value from the last (boolean) parameter of the constructor
      CtConstructor constructor = ctClass.getDeclaredConstructor(new CtClass[] {
          cp.get("java.lang.Class"),
          cp.get("java.lang.Class"),
          cp.get("com.ibm.ejs.container.BeanId"),
          cp.get("com.ibm.ejs.container.BeanMetaData"),
          cp.get("com.ibm.websphere.pmi.PmiBean"),
          cp.get("com.ibm.ejs.container.EJSContainer"),
          cp.get("com.ibm.ejs.container.WrapperManager"),
          cp.get(boolean.class.getName())
      });
      // insertBefore places the assignment ahead of the original constructor body, so the flag is
      // set before the code appended by registerWrappers reads it.
      constructor.insertBefore("this.isHome = $8;");
    }
  }

  /**
   * Adds the __register helper and appends registration code to the constructor, so every
   * wrapper-holder instance records its own wrapper classes as soon as it is built.
   */
  private void registerWrappers(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodRegister = "__register";
    // For one interface, __register stores the wrapper name to interface, the interface to the
    // collection returned by withParentInterfaces, and the interface to wrapper class and wrapper
    // type. It then adds the interface to a reverse list for every class in that collection. For
    // example, if the collection is {X, Y}, the lists for X and Y each gain the interface.
    // Registering the same interface again appends it to those lists again. The instance also
    // becomes a ReloadCheckListener for the wrapper class.
    String register =
        "private void " + methodRegister + "(Class iface, Class wrapper, Object type) {" +
            "  Collection ifaces = " + (reloaderUtilClass != null ? reloaderUtilClass : (reloaderUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ReloaderUtil"))).getName() + ".withParentInterfaces(iface);" +
            "  " + fieldWrapperNameToInterfaceMap + ".put(wrapper.getName(), new WeakReference(iface));" +
            "  " + fieldInterfaceToParentInterfacesMap + ".put(iface, ifaces);" +
            "  " + fieldInterfaceToWrapperClassMap + ".put(iface, wrapper);" +
            "  " + fieldInterfaceToWrapperTypeMap + ".put(iface, type);" +
            "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
            "    Class i = (Class) it.next();" +
            "    Collection list = (Collection) " + fieldParentInterfaceToInterfacesMap + ".get(i);" +
            "    if (list == null) {" +
            "       list = new ArrayList();" +
            "       " + fieldParentInterfaceToInterfacesMap + ".put(i, list);" +
            "    }" +
            "    list.add(iface);" +
            "  }" +
            "  ReloaderFactory.getInstance().addReloadCheckListener(wrapper, this);" +
            "  if (jrLogger.isEnabled())" +
            "    jrLogger.log(\"Registered \" + wrapper.getName() + \" with \" + iface.getName());" +
            "}";
    ctClass.addMethod(CtNewMethod.make(register, ctClass));

    // Probes BeanMetaData for ivLocalBean. Any failure, not only NotFoundException, counts as
    // absent, and the generated source then never mentions that field, so it still compiles.
    boolean hasIvLocalBean = true;
    try {
      cp.get("com.ibm.ejs.container.BeanMetaData").getDeclaredField("ivLocalBean");
    } catch (Exception e) {
      hasIvLocalBean = false;
    }

    // $1 and $2 are the first two constructor arguments; the EJB 2.x branch treats a non-null $1
    // as the remote wrapper class and a non-null $2 as the local one. Modules below version 30
    // register both home and component wrappers. Version 30 and above register only non-home
    // instances and return early when JrEJBModuleMetaData reports the bean name as already seen.
    // In the local-bean case, a no-interface view, whose interface equals enterpriseBeanClass,
    // gets LOCAL_BEAN, and any other local interface of the same bean gets BUSINESS_LOCAL.
    getConstructor(ctClass).insertAfter(
        "{  com.ibm.ejs.container.BeanMetaData bmd = ivBMD;" +
            "  if (ivBMD.ivModuleVersion < 30) {" + // EJB 2.x
            "    if ($1 != null) {" + // remote wrapper class
            "      Class iface = isHome ? bmd.homeInterfaceClass : bmd.remoteInterfaceClass;" +
            "      EJBWrapperType type = isHome ? EJBWrapperType.REMOTE_HOME : EJBWrapperType.REMOTE;" +
            "      " + methodRegister + "(iface, $1, type);" +
            "    }" +
            "    if ($2 != null) {" + // local wrapper class
            "      Class iface = isHome ? bmd.localHomeInterfaceClass : bmd.localInterfaceClass;" +
            "      EJBWrapperType type = isHome ? EJBWrapperType.LOCAL_HOME : EJBWrapperType.LOCAL;" +
            "      " + methodRegister + "(iface, $2, type);" +
            "    }" +
            "    ReloaderFactory.getInstance().addClassReloadListener(this);" +
            "    if (!isHome) {" +
            "      jrLogger.echo(\"Watching EJB '\" + ivBMD.enterpriseBeanClassName + \"' for changes\");" +
            "    }" +
            "  }" +
            "  if (ivBMD.ivModuleVersion >= 30 && !isHome) {" + // EJB 3.x
            "    com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();" +
            "    if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) {" +
            "      boolean wrapperAlreadyRegistered = ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrOnWrapperCreatedIsDuplicate(bmd.getJ2EEName());" +
            "      if (wrapperAlreadyRegistered)" +
            "        return;" +
            "    }" +
            "    Class[] ifaces =   bmd.ivBusinessRemoteInterfaceClasses;" +
            "    Class[] wrappers = bmd.ivBusinessRemoteImplClasses;" +
            "    if (wrappers != null) {" +
            "      for (int i = 0; i < wrappers.length; i++) {" +
            "        " + methodRegister + "(ifaces[i], wrappers[i], EJBWrapperType.BUSINESS_REMOTE);" +
            "      }" +
            "    }" +
            "    ifaces =   bmd.ivBusinessLocalInterfaceClasses;" +
            "    wrappers = bmd.ivBusinessLocalImplClasses;" +
            "    EJBWrapperType wrapperType = " +
            (hasIvLocalBean ? "bmd.ivLocalBean ? EJBWrapperType.LOCAL_BEAN : EJBWrapperType.BUSINESS_LOCAL;" : "EJBWrapperType.BUSINESS_LOCAL;") +
            "    if (wrappers != null) {" +
            "      for (int i = 0; i < wrappers.length; i++) {" +
            "        " + methodRegister + "(ifaces[i], wrappers[i], " + (hasIvLocalBean ? "wrapperType == EJBWrapperType.LOCAL_BEAN && ifaces[i] != bmd.enterpriseBeanClass ? EJBWrapperType.BUSINESS_LOCAL : wrapperType" : "wrapperType") + ");" +
            "      }" +
            "    }" +
            "    ReloaderFactory.getInstance().addClassReloadListener(this);" +
            "    jrLogger.echo(\"Watching EJB '\" + ivBMD.enterpriseBeanClassName + \"' for changes\");" +
            "  }" +
            "}"
    );
  }

  /**
   * Returns the constructor that takes the eight-argument list, or else the nine-argument list
   * with an extra leading Class; if neither exists, the second NotFoundException propagates and
   * process fails.
   */
  private CtConstructor getConstructor(CtClass ctClass) throws NotFoundException {
    CtConstructor result;
    try {
      result = ctClass.getConstructor("(Ljava/lang/Class;Ljava/lang/Class;Lcom/ibm/ejs/container/BeanId;Lcom/ibm/ejs/container/BeanMetaData;" +
          "Lcom/ibm/websphere/pmi/PmiBean;Lcom/ibm/ejs/container/EJSContainer;Lcom/ibm/ejs/container/WrapperManager;Z)V");
    } catch (NotFoundException e) {
      // constructor variant with an additional leading Class parameter
      result = ctClass.getConstructor("(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lcom/ibm/ejs/container/BeanId;" +
          "Lcom/ibm/ejs/container/BeanMetaData;Lcom/ibm/websphere/pmi/PmiBean;Lcom/ibm/ejs/container/EJSContainer;Lcom/ibm/ejs/container/WrapperManager;Z)V");
    }
    return result;
  }

  /**
   * Builds the listener side: __redefine and its helpers first, then beforeCheck and
   * __isMainEvent, and finally the ClassEventListener methods that call them by name.
   */
  private void implementEventListeners(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    String methodRedefine = addRedefineMethod(cp, ctClass);

    // Called before a class is checked for reload; when className belongs to a registered wrapper,
    // every interface in that wrapper's parent set is checked first, so an interface change is
    // detected and its events fire before the wrapper is used. An unknown name or an interface
    // that has already been collected does nothing.
    ctClass.addMethod(CtNewMethod.make(
        "public void beforeCheck(ClassLoader cl, String className) {" +
            "  Reference ref = (Reference) " + fieldWrapperNameToInterfaceMap + ".get(className);" +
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

    // an event is handled only if no other parent interface of the same interface is being reloaded
    String methodIsMainEvent = "__isMainEvent";
    // Returns false when any class in the interface's parent set other than the changed one is
    // itself being reloaded. For example, if only a single parent changed, no other parent is
    // reloading, so the result is true and the wrapper is regenerated.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean " + methodIsMainEvent + "(Class iface, Class thisParentIface) {" +
            "  Reloader reloader = ReloaderFactory.getInstance();" +
            "  Collection ifaces = (Collection) " + fieldInterfaceToParentInterfacesMap + ".get(iface);" +
            "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
            "    Class parentIface = (Class) it.next();" +
            "    if (!parentIface.equals(thisParentIface) && reloader.isReloadingClass(parentIface)) {" +
            "      return false;" +
            "    }" +
            "  }" +
            "  return true;" +
            "}", ctClass));

    // onClassEvent needs both generated method names, so it is compiled last.
    implementClassEventListener(ctClass, methodRedefine, methodIsMainEvent);
  }

  /**
   * Adds priority and onClassEvent. The regenerate snippet begins with echo( and is spliced after
   * "jrLogger.", so it has to keep that shape. It reads the container's static __instance field
   * reflectively and calls its jrReconfigureEJB method with this holder's BeanMetaData.
   */
  private void implementClassEventListener(CtClass ctClass, String methodRedefine, String methodIsMainEvent) throws CannotCompileException {
    // A fixed priority of 0 is returned for every event.
    ctClass.addMethod(CtNewMethod.make("public int priority() {   return 0; }", ctClass));

    // asks the EJB container to reconfigure the bean
    String regenerate = "echo(\"Updating EJB metadata for: \" + ivBMD.j2eeName);" +
        "    java.lang.reflect.Field conImplField = com.ibm.ws.runtime.component.EJBContainerImpl.class.getDeclaredField(\"__instance\");" +
        "    com.ibm.ws.runtime.component.EJBContainerImpl conImpl = (com.ibm.ws.runtime.component.EJBContainerImpl) conImplField.get(null);" +
        "    java.lang.reflect.Method reconfigureMethod = com.ibm.ws.runtime.component.EJBContainerImpl.class.getDeclaredMethod(\"jrReconfigureEJB\", new Class[] { com.ibm.ejs.container.BeanMetaData.class });" +
        "    reconfigureMethod.setAccessible(true);" +
        "    reconfigureMethod.invoke(conImpl, new Object[] { ivBMD });";

    // First redefines the wrapper of every interface registered under the changed class; a
    // Throwable from one interface is logged and the loop goes on to the next. Then, if the
    // changed class is the bean class or one of its interceptor classes, the container is asked to
    // reconfigure the bean once, with break preventing a second call. Exceptions from that
    // reflective reconfiguration are not caught inside this method.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
            "  Collection ifaces = (Collection) " + fieldParentInterfaceToInterfacesMap + ".get(klass);" +
            "  if (ifaces != null) {" +
            "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
            "      Class iface = (Class) it.next();" +
            "      try {" +
            "        if (" + methodIsMainEvent + "(iface, klass)) {" +
            "          " + methodRedefine + "(iface);" +
            "        } else if (jrLogger.isEnabled()) {" +
            "          jrLogger.log(\"Skipping reloading event for class '\" + klass.getName() + \"'\");" +
            "        }" +
            "      } catch (Throwable t) {" +
            "        jrLogger.errorEcho(t);" +
            "      }" +
            "    }" +
            "  }" +
            "  if (klass == ivBMD.enterpriseBeanClass) {" +
            "    jrLogger." + regenerate +
            "  } else if (ivBMD.ivInterceptorMetaData != null && ivBMD.ivInterceptorMetaData.ivInterceptorClasses != null) {" +
            "    for (int i = 0; i < ivBMD.ivInterceptorMetaData.ivInterceptorClasses.length; i++) {" +
            "      if (klass == ivBMD.ivInterceptorMetaData.ivInterceptorClasses[i]) {" +
            "        jrLogger." + regenerate +
            "        break;" +
            "      }" +
            "    }" +
            "  }" +
            "}", ctClass));
  }

  /**
   * Detects the older metadata layout by whether WCCMMetaData has an ejbJarFile field, then
   * generates the helpers used by __redefine and returns the name of __redefine for onClassEvent.
   */
  private String addRedefineMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    boolean isWas7;
    try {
      cp.get("com.ibm.ws.metadata.ejb.WCCMMetaData").getField("ejbJarFile");
      isWas7 = true;
    } catch (NotFoundException e) {
      isWas7 = false;
    }

    String methodSetMethodInfosIfNeeded = "__setMethodInfosIfNeeded";
    // Writes methodInfos into a wrapper instance only when its exact runtime class is the
    // regenerated wrapper class, so null slots and wrappers for other views are skipped. A failed
    // write is logged and not rethrown.
    ctClass.addMethod(CtNewMethod.make(
        "private void " + methodSetMethodInfosIfNeeded + "(" +
            "    java.lang.reflect.Field methodInfosField, Object target, Class wrapperClass, Object[] methodInfos) {" +
            "  if (target != null && target.getClass() == wrapperClass) {" +
            "    try {" +
            "      methodInfosField.set(target, methodInfos);" +
            "    } catch (Exception e) {" +
            "      jrLogger.log(\"Failed to set infos on: \" + target);" +
            "    }" +
            "  }" +
            "}", ctClass));

    String methodSetMethodInfos = "__setMethodInfos";
    // Pushes the refreshed method infos into every wrapper instance this holder references: the
    // remote, remote object, local, business-local and business-remote slots. Exceptions from
    // getDeclaredField are not caught here and reach __redefine's caller.
    ctClass.addMethod(CtNewMethod.make(
        "private void " + methodSetMethodInfos + "(Class wrapperClass, Object[] methodInfos) {" +
            "  java.lang.reflect.Field methodInfosField = com.ibm.ejs.container.EJSWrapperBase.class.getDeclaredField(\"methodInfos\");" +
            "  methodInfosField.setAccessible(true);" +
            methodSetMethodInfosIfNeeded + "(methodInfosField, this.remoteWrapper, wrapperClass, methodInfos);" +
            methodSetMethodInfosIfNeeded + "(methodInfosField, this.ivRemoteObject, wrapperClass, methodInfos);" +
            methodSetMethodInfosIfNeeded + "(methodInfosField, this.localWrapper, wrapperClass, methodInfos);" +
            "  if (this.ivBusinessLocal != null) {" +
            "    for (int i = 0; i < this.ivBusinessLocal.length; i++) {" +
            methodSetMethodInfosIfNeeded + "(methodInfosField, this.ivBusinessLocal[i], wrapperClass, methodInfos);" +
            "    }" +
            "  }" +
            "  if (this.ivBusinessRemote != null) {" +
            "    for (int i = 0; i < this.ivBusinessRemote.length; i++) {" +
            methodSetMethodInfosIfNeeded + "(methodInfosField, this.ivBusinessRemote[i], wrapperClass, methodInfos);" +
            "    }" +
            "  }" +
            "}", ctClass));

    // JRebel method to update meta data in 'bmd' field
    String methodUpdate = "__update";
    // These flags choose which source text is compiled, so the generated __update refers only to
    // the fields and signatures of the variant that is present; code naming fields of another
    // variant would fail to compile.
    boolean isWas8 = WebsphereUtil.hasEJBRuntime(cp);
    boolean isWas85 = WebsphereUtil.hasByteCodeMetaData(cp);
    // Skips home wrappers. Otherwise it gathers transaction, permission and exclude lists from the
    // assembly descriptor, each staying null if the jar or descriptor is missing, and
    // activity-session attributes unless the bean manages them itself. It then calls
    // initializeBeanMethodMD reflectively and hands bmd to the matching post-process method of the
    // result. The argument list must match the target signature exactly, so each flag adds or
    // drops arguments. A null wccm throws inside the try, so it is logged like any other failure,
    // and the caller continues.
    ctClass.addMethod(CtNewMethod.make(
        "private void " + methodUpdate + "(Class iface, Method[] methods, boolean isRemote) {" +
            "  if (!isHome) {" +
            "    try {" +
            "      List transactionList = null;" +
            "      List securityList = null;" +
            "      org.eclipse.jst.j2ee.ejb.ExcludeList excludeList = null;" +
            "      List activitySessionList = null;" +
            "      com.ibm.ejs.container.BeanMetaData bmd = ivBMD;" +
            "      if (bmd.wccm == null) {" +
            "        throw new IllegalStateException(\"bmd.wccm is null\");" +
            "      }" +
            "      org.eclipse.jst.j2ee.ejb.EJBJar ejbjar = bmd.wccm.ejbjar;" +
            "      if (ejbjar != null) {" +
            "        org.eclipse.jst.j2ee.ejb.AssemblyDescriptor assemblyDescriptor = ejbjar.getAssemblyDescriptor();" +
            "        if (assemblyDescriptor != null) {" +
            "          transactionList = assemblyDescriptor.getMethodTransactions();" +
            "          securityList = assemblyDescriptor.getMethodPermissions();" +
            "          excludeList = assemblyDescriptor.getExcludeList();" +
            "        }" +
            "      }" +
            "      if (jrLogger.isEnabled()) {" +
            "        jrLogger.log(\"transactionList: \" + transactionList);" +
            "        jrLogger.log(\"securityList: \" + securityList);" +
            "        jrLogger.log(\"excludeList: \" + excludeList);" +
            "      }" +
            "      if (!(bmd.usesBeanManagedAS)) {" +
            (isWas8
                ? "activitySessionList = bmd.container.getContainerExtensionFactory().getActivitySessionAttributes(bmd);"
                : "activitySessionList = bmd.container.getContainerExtensionFactory().getActivitySessionAttributes(    bmd.wccm." +
                    (isWas7 ? "ejbJarFile" : "ejbjar") + "," + "    bmd.j2eeName);") +
            "      }" +
            "      if (jrLogger.isEnabled()) {" +
            "         jrLogger.log(\"activitySessionList: \" + activitySessionList);" +
            "      }" +
            "      Object result = " + fieldMethodInitializeBeanMethodMD + ".invoke(" + fieldOrchestrator + ", new Object[] {" +
            "          Boolean.FALSE," +
            "          isRemote ? com.ibm.websphere.csi.MethodInterface.REMOTE : com.ibm.websphere.csi.MethodInterface.LOCAL," +
            (isWas8 ? "isRemote ? bmd.remoteInterfaceClass : bmd.localInterfaceClass," : "iface,")
            + (isWas8 ? "isRemote ? bmd.ivBusinessRemoteInterfaceClasses : bmd.ivBusinessLocalInterfaceClasses," : "")
            +
            "          methods," +
            ((isWas7 || isWas8) ? "bmd.enterpriseBeanClass.getMethods()," : "") +
            "          isRemote ? bmd.entityRemoteNoTxAttrMethods : bmd.entityLocalNoTxAttrMethods,"
            +
            "          isRemote ? bmd.entityRemoteNoTxAttrMethodSignatures : bmd.entityLocalNoTxAttrMethodSignatures,"
            +
            (isWas8 ? "" :
                "isRemote ? bmd.sessionRemoteNoTxAttrMethods : bmd.sessionLocalNoTxAttrMethods,"
                    +
                    "isRemote ? bmd.sessionRemoteNoTxAttrMethodSignatures : bmd.sessionLocalNoTxAttrMethodSignatures,")
            +
            "          bmd.accessIntentList," +
            "          bmd.isoLevelList," +
            "          transactionList," +
            "          securityList," +
            "          excludeList," +
            "          activitySessionList," +
            "          bmd" +
            (isWas85 ? ", new com.ibm.ws.metadata.ejb.ByteCodeMetaData(bmd.enterpriseBeanClass, bmd.enterpriseBeanClass.getMethods())" : "") +
            "      });" +
            "      Method method = isRemote ? " + fieldMethodPostProcessRemoteBeanMethodData + " : " + fieldMethodPostProcessLocalBeanMethodData + ";" +
            "      method.invoke(result, new Object[] { bmd });" +
            "    }" +
            "    catch (Throwable t) {" +
            "      jrLogger.echo(\"Could not update bean meta data for '\" + ivBMD.enterpriseBeanClassName + \"'\");" +
            "      jrLogger.errorEcho(t);" +
            "    }" +
            "  }" +
            "}", ctClass));

    // JRebel redefinition logic
    String methodRedefine = "__redefine";
    // Looks up the wrapper class and type stored by __register. isRemote is true when the type
    // name contains REMOTE, so REMOTE, REMOTE_HOME and BUSINESS_REMOTE are remote, and LOCAL,
    // LOCAL_HOME, BUSINESS_LOCAL and LOCAL_BEAN are local. Methods are collected from the home or
    // component interface plus the business interfaces, and metadata is rebuilt by __update.
    // Method infos are read from bmd only after that update. New bytes come from
    // generateClassBytes, in its seven- or eight-parameter form, chosen by its parameter count.
    // The class is redefined only when bytes were produced, yet the method infos are pushed into
    // the live wrappers in every case.
    ctClass.addMethod(CtNewMethod.make(
        "private void " + methodRedefine + "(Class iface) {" +
            "  Class wrapperClass = (Class) " + fieldInterfaceToWrapperClassMap + ".get(iface);" +
            "  jrLogger.echoPrefix(\"Regenerating EJB class '\" + wrapperClass.getName() + \"'\");" +
            "  EJBWrapperType wrapperType = (EJBWrapperType) " + fieldInterfaceToWrapperTypeMap + ".get(iface);" +
            "  boolean isRemote = wrapperType.toString().indexOf(\"REMOTE\") != -1;" +
            "  com.ibm.ejs.container.BeanMetaData bmd = ivBMD;" +
            "  Method[] methods = null;" +
            "  {" +
            "    Class componentInterface;" +
            "    Class[] businessInterfaces;" +
            "    if (isHome) {" +
            "      componentInterface = isRemote ? bmd.homeInterfaceClass : bmd.localHomeInterfaceClass;" +
            "      businessInterfaces = null;" +
            "    } else {" +
            "      componentInterface = isRemote ? bmd.remoteInterfaceClass : bmd.localInterfaceClass;" +
            "      businessInterfaces = isRemote ? bmd.ivBusinessRemoteInterfaceClasses : bmd.ivBusinessLocalInterfaceClasses;" +
            "    }" +
            "    methods = com.ibm.ejs.container.util.DeploymentUtil.getMethods(componentInterface, businessInterfaces);" +
            "  }" +
            "  if (jrLogger.isEnabled()) {" +
            "    String s = (methods == null ? \"null\" : Arrays.asList(methods).toString());" +
            "    jrLogger.log(\"methods: \" + s);" +
            "  }" +
            "  " + methodUpdate + "(iface, methods, isRemote);" +
            "  Object[] methodInfos = null;" +
            "  if (isHome) {" +
            "    methodInfos = isRemote ? bmd.homeMethodInfos : bmd.localHomeMethodInfos;" +
            "  } else {" +
            "    methodInfos = isRemote ? bmd.methodInfos : bmd.localMethodInfos;" +
            "  }" +
            "  if (jrLogger.isEnabled()) {" +
            "    String s = (methodInfos == null ? \"null\" : Arrays.asList(methodInfos).toString());" +
            "    jrLogger.log(\"method infos: \" + s);" +
            "  }" +
            "  String ejbClassName = isHome ? bmd.homeBeanClass.getName() : bmd.enterpriseBeanClassName;" +
            "  byte[] bytecode = null;" +
            "  Object[] args = null;" +
            "  if (" + fieldMethodGenerateClassBytes + ".getParameterTypes().length == 7) {" +
            (isWas8
                ? "com.ibm.ejs.container.EJBMethodInfoImpl[] ejbMethodInfos = new com.ibm.ejs.container.EJBMethodInfoImpl[methodInfos.length];" +
                    "for (int i = 0; i < methodInfos.length; i++) {" +
                    "  ejbMethodInfos[i] = (com.ibm.ejs.container.EJBMethodInfoImpl) methodInfos[i];" +
                    "}"
                : "") +
            "    args = new Object[] {" +
            "        wrapperClass.getName()," +
            (isWas8 ? "new Class[]{iface}," : "iface,") +
            "        wrapperType," +
            "        methods," +
            (isWas8 ? "ejbMethodInfos," : "methodInfos,") +
            "        ejbClassName," +
            "        bmd.j2eeName.toString()" +
            "    };" +
            "  } else {" +
            "    boolean isNamingCacheable = true;" +
            "    if (wrapperType == EJBWrapperType.BUSINESS_LOCAL) {" +
            "      isNamingCacheable = (bmd.type == 2);" +
            "    }" +
            "    args = new Object[] {" +
            "        wrapperClass.getName()," +
            "        iface," +
            "        wrapperType," +
            "        methods," +
            "        methodInfos," +
            "        ejbClassName," +
            "        bmd.j2eeName.toString()," +
            "        Boolean.valueOf(isNamingCacheable)" +
            "    };" +
            "  }" +
            "  try {" +
            "    bytecode = (byte[]) " + fieldMethodGenerateClassBytes + ".invoke(null, args);" +
            "  } catch (Throwable t) {" +
            "    jrLogger.echo(\"Could not regenerate EJB class '\" + wrapperClass.getName() + \"'\");" +
            "    jrLogger.errorEcho(t);" +
            "  }" +
            "  try {" +
            "    if (bytecode != null)" +
            "      IntegrationFactory.getInstance().redefineReloadableClass(wrapperClass, bytecode);" +
            "  } catch (Throwable t) {" +
            "    jrLogger.echo(\"Could not redefine EJB class '\" + wrapperClass.getName() + \"'\");" +
            "    jrLogger.errorEcho(t);" +
            "  }" +
            methodSetMethodInfos + "(wrapperClass, methodInfos);" +
            "}", ctClass));
    // Only __redefine is called from outside the generated helpers; the other helper names stay
    // local to this method.
    return methodRedefine;
  }

  /**
   * Appends to the static initializer a lookup of the declared generateClassBytes method of
   * EJBWrapper, made accessible and kept in a static field shared by all instances. If several
   * declared methods share that name, the last one in getDeclaredMethods order is kept.
   */
  private void storeGenerateClassClassBytesMethodReference(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static Method " + fieldMethodGenerateClassBytes + ";", ctClass));
    ctClass.getClassInitializer().insertAfter(
        "{" +
            "  Class clazz = com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapper.class;" +
            "  Method[] methods = clazz.getDeclaredMethods();" +
            "  for (int i = 0; i < methods.length; i++) {" +
            "    Method method = methods[i];" +
            "    if (\"generateClassBytes\".equals(method.getName())) {" +
            "      method.setAccessible(true);" +
            "      " + fieldMethodGenerateClassBytes + " = method;" +
            "      jrLogger.log(\"Found \" + method);" +
            "    }" +
            "  }" +
            "}");
  }

  /**
   * The orchestrator instance and the initializeBeanMethodMD handle are static, so they are
   * created once when the patched class initializes and shared by every holder instance. The
   * variant flag picks which orchestrator class is constructed, because the source for the other
   * one would not compile.
   */
  private void storeInitializeBeanMethodReferences(CtClass ctClass, ClassPool cp) throws CannotCompileException {
    boolean isWas8 = WebsphereUtil.hasEJBRuntime(cp);

    ctClass.addField(CtField.make("private static Object " + fieldOrchestrator + ";", ctClass));
    ctClass.addField(CtField.make("private static Method " + fieldMethodInitializeBeanMethodMD + ";", ctClass));

    ctClass.getClassInitializer().insertAfter(
        "{" +
            "  Class clazz = com.ibm.ws.metadata.ejb.EJBMDOrchestrator.class;" +
            "  jrLogger.log(\"Found \" + clazz);" +
            (isWas8
                ? "__orchestrator = new com.ibm.ws.metadata.ejb.WASEJBMDOrchestrator(new java.util.HashSet());"
                : "__orchestrator = new com.ibm.ws.metadata.ejb.EJBMDOrchestrator();"
            ) +
            "  Method[] methods = clazz.getDeclaredMethods();" +
            "  for (int i = 0; i < methods.length; i++) {" +
            "    Method method = methods[i];" +
            "    if (\"initializeBeanMethodMD\".equals(method.getName())) {" +
            "      method.setAccessible(true);" +
            fieldMethodInitializeBeanMethodMD + " = method;" +
            "      jrLogger.log(\"Found \" + method);" +
            "    }" +
            "  }" +
            "}");
  }

  /**
   * Finds both post-process methods on the nested MethodDataWrapper class, loaded by its binary
   * name with $ because the injected source refers to it only as a string. __update picks the
   * remote or the local handle per call.
   */
  private void storePostProcessMethodReferences(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static Method " + fieldMethodPostProcessLocalBeanMethodData + ";", ctClass));
    ctClass.addField(CtField.make("private static Method " + fieldMethodPostProcessRemoteBeanMethodData + ";", ctClass));

    ctClass.getClassInitializer().insertAfter(
        "{" +
            "  Class clazz = Class.forName(\"com.ibm.ws.metadata.ejb.EJBMDOrchestrator$MethodDataWrapper\");" +
            "  Method[] methods = clazz.getDeclaredMethods();" +
            "  for (int i = 0; i < methods.length; i++) {" +
            "    Method method = methods[i];" +
            "    if (\"postProcessLocalBeanMethodData\".equals(method.getName())) {" +
            "      method.setAccessible(true);" +
            fieldMethodPostProcessLocalBeanMethodData + " = method;" +
            "      jrLogger.log(\"Found \" + method);" +
            "    } else if (\"postProcessRemoteBeanMethodData\".equals(method.getName())) {" +
            "      method.setAccessible(true);" +
            fieldMethodPostProcessRemoteBeanMethodData + " = method;" +
            "      jrLogger.log(\"Found \" + method);" +
            "    }" +
            "  }" +
            "}");
  }

  /**
   * Filled on first use in process and registerWrappers and reused afterwards; the assignment
   * inside the conditional expression stores the result of classForName.
   */
  static Class reloadCheckListenerClass;
  static Class classEventListenerClass;
  static Class reloaderUtilClass;

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying it as the cause,
   * so the call sites can use it inside expressions without a try block.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
