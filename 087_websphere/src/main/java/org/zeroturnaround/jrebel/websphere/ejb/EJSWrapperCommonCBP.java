/*
 * Rewrites the EJS wrapper-common class with Javassist so that each instance records which
 * generated EJB wrapper classes serve which interfaces, and can regenerate those wrappers when
 * classes reload. process first adds imports, an interface, a logger and five synchronized maps.
 * It then adds an isHome field if one is missing, a static lookup of generateClassBytes,
 * constructor-argument capture with jrUpdate, __register and a constructor hook, and finally the
 * reload hooks. At runtime the patched constructor registers the instance with the EJB reloader
 * and fills the maps through __register. Later, reconfigureEjbs marks bean metadata for
 * reprocessing, and redefineWrappers walks the maps to regenerate and redefine wrapper bytecode
 * and push fresh method infos into live wrapper objects.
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
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/**
 * Bytecode processor whose process method receives the target class as a CtClass and adds fields,
 * methods and constructor code to it.
 */
public class EJSWrapperCommonCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings compiled below use simple names such as Map, Logger,
    // EJBReloader and EJBWrapperType, so they must run before any CtField.make or CtMethod.make
    // call.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("com.ibm.ws.container");
    cp.importPackage("com.ibm.ws.ejbcontainer");
    cp.importPackage("com.ibm.ws.ejbcontainer.jitdeploy");
    cp.importPackage("com.ibm.ws.ejbcontainer.osgi.internal");
    cp.importPackage("com.ibm.ws.runtime.component");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.ws.metadata.ejb");
    cp.importPackage("com.ibm.ejs.container");
    cp.importPackage("com.ibm.ejs.container.util");
    // Makes every patched instance a JrEJSWrapperCommon, the type under which the constructor hook
    // hands `this` to registerEJSWrapperCommon.
    ctClass.addInterface(cp.get(JrEJSWrapperCommon.class.getName()));

    // One static logger shared by every generated method; log and isEnabled are used for detail,
    // echo and errorEcho for messages meant to be seen.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // Keyed by wrapper class name in a plain HashMap, with the interface held only through a
    // WeakReference value.
    ctClass.addField(CtField.make("private final Map __wrapperNameToInterfaceMap = Collections.synchronizedMap(new HashMap());", ctClass));

    // Weakly keyed by interface; the value is the collection ReloaderUtil.withParentInterfaces
    // returned for it during __register.
    ctClass.addField(CtField.make("private final Map __interfaceToParentInterfacesMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // Interface to generated wrapper Class; __redefine reads it to name and redefine the class it
    // regenerates.
    ctClass.addField(CtField.make("private final Map __interfaceToWrapperClassMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // Interface to EJBWrapperType; __redefine reads it both to pick remote versus local metadata
    // and as an argument to generateClassBytes.
    ctClass.addField(CtField.make("private final Map __interfaceToWrapperTypeMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // Reverse index from each interface in withParentInterfaces(iface) to the list of registered
    // interfaces that produced it, so that a reloaded class found here leads jrRedefineWrapper to
    // every registered interface built on it.
    ctClass.addField(CtField.make("private final Map __parentInterfaceToInterfacesMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    // Casts ivBMD to RebelApplicationHolder, so bean metadata that does not implement it makes
    // this throw ClassCastException.
    ctClass.addMethod(CtMethod.make(
        "private EJBReloader getEJBReloader() {" +
            "  RebelApplicationHolder rah = (RebelApplicationHolder) ivBMD;" +
            "  return rah.getRebelApplication().getReloader();" +
            "}",
        ctClass));


    // Order matters: isHome and __methodGenerateClassBytes must exist before registerWrappers and
    // implementReloadHooks compile code that reads them, because Javassist resolves fields when
    // each source string is compiled.
    storeIsHomeIfNeeded(ctClass);
    storeGenerateClassClassBytesMethodReference(ctClass);
    registerWrappers(cp, ctClass);
    implementReloadHooks(cp, ctClass);
  }

  /**
   * Adds isHome only when the class lacks it, so the generated code that reads isHome compiles
   * either way.
   */
  private void storeIsHomeIfNeeded(CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (!JavassistUtil.hasDeclaredField(ctClass, "isHome")) {
      // WebSphere 8 doesn't have this field
      LoggerFactory.getLogger("WebSphere").info("Field 'isHome' does not exist, looks like it's WAS 8");
      // Defaults to false until the constructor assigns it.
      ctClass.addField(CtField.make("private boolean isHome = false;", ctClass));
      CtConstructor c = getConstructor(ctClass);
      // $8 is the trailing boolean in the two eight-parameter signatures that getConstructor tries
      // first. Inserting it before the body makes the value ready before the registration hook
      // added after the body reads it.
      c.insertBefore("this.isHome = $8;");
    }
  }

  /**
   * Adds jrUpdate, __register and the constructor hook. __register skips an interface only when
   * the interface, the wrapper and every parent interface are all non-reloadable; its loop stops
   * as soon as one reloadable parent clears skip. For example, a non-reloadable interface and
   * wrapper with one reloadable parent still register. When skipped it returns false; otherwise it
   * fills four maps, appends iface to each parent's list in __parentInterfaceToInterfacesMap, and
   * returns true.
   */
  private void registerWrappers(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // __init is copied from the constructor before the argument-storing code and the registration
    // hook are inserted. jrUpdate therefore reruns the body (plus the isHome assignment, if added
    // above) without storing arguments or registering again.
    CtConstructor c = getConstructor(ctClass);
    // Method jrUpdate
    ctClass.addMethod(c.toMethod("__init", ctClass));
    StringBuffer storeArgs = new StringBuffer();
    {
      StringBuffer callWithArgs = new StringBuffer();
      // Each parameter type becomes a field of the same type, so __init receives the stored values
      // without casts.
      CtClass[] args = c.getParameterTypes();
      // The loop counts from 1 to match Javassist's $1..$n. For eight parameters it builds "__arg1
      // = $1;…__arg8 = $8;" and "__arg1,…,__arg8", with no trailing comma because of the i <
      // args.length test. With no parameters, jrUpdate calls __init().
      for (int i = 1; i <= args.length; i++) {
        ctClass.addField(new CtField(args[i - 1], "__arg" + i, ctClass));
        storeArgs.append("__arg").append(i).append(" = $").append(i).append(";");
        callWithArgs.append("__arg").append(i);
        if (i < args.length) {
          callWithArgs.append(",");
        }
      }
      // Inserted before the body so the arguments are captured even if the original body later
      // throws.
      c.insertBefore(storeArgs.toString());
      // jrUpdate reinitializes an existing instance by replaying the captured constructor
      // arguments through __init.
      ctClass.addMethod(CtNewMethod.make(
          "public void jrUpdate() {" +
              "  __init(" + callWithArgs.toString() + ");" +
              "}", ctClass));
    }

    // private boolean __register
    ctClass.addMethod(CtNewMethod.make(
        "private boolean __register(Class iface, Class wrapper, Object type) {" +
            "  Collection ifaces = " + ReloaderUtil.class.getName() + ".withParentInterfaces(iface);" +
            "  boolean skip = !ReloaderFactory.getInstance().isReloadableClass(iface) && !ReloaderFactory.getInstance().isReloadableClass(wrapper);" +
            "  for (Iterator it = ifaces.iterator(); skip && it.hasNext(); ) {" +
            "    Class i = (Class) it.next();" +
            "    skip = skip & !ReloaderFactory.getInstance().isReloadableClass(i);" +
            "  }" +
            "  if (skip) {" +
            "    if (jrLogger.isEnabled())" +
            "      jrLogger.log(\"Skipped registration for \" + wrapper.getName() + \" with \" + iface.getName());" +
            "    return false;" +
            "  }" +
            // Store the interfaces
            "  __wrapperNameToInterfaceMap.put(wrapper.getName(), new WeakReference(iface));" +
            // Store the parent interfaces
            "  __interfaceToParentInterfacesMap.put(iface, ifaces);" +
            // Wrapper class, wrapper type
            "  __interfaceToWrapperClassMap.put(iface, wrapper);" +
            "  __interfaceToWrapperTypeMap.put(iface, type);" +
            // EJSWrappers to interface lookup
            "  EJBReloader er = getEJBReloader();" +
            "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
            "    Class i = (Class) it.next();" +
            "    Collection list = (Collection) __parentInterfaceToInterfacesMap.get(i);" +
            "    if (list == null) {" +
            "       list = new ArrayList();" +
            "       __parentInterfaceToInterfacesMap.put(i, list);" +
            "    }" +
            "    list.add(iface);" +
            "  }" +
            // Done
            "  if (jrLogger.isEnabled())" +
            "    jrLogger.log(\"Registered \" + wrapper.getName() + \" with \" + iface.getName());" +
            "  return true;" +
            "}",
        ctClass));

    // We will be watching the generated EJSWrappers, so we gotta store what they are
    CtConstructor constructor = getConstructor(ctClass);
    // Runs after the body returns normally. For module versions below 30, $1 and $2 are the remote
    // and local wrapper classes, and isHome selects home or component interfaces. skip stays true
    // only if no attempt registers: for example, $1 registering gives skip = true & !true = false,
    // so "Watching" is echoed. For version 30 and up, non-home only, the parallel business
    // interface and wrapper arrays are registered. The duplicate check's return leaves the hook,
    // skipping registration. Under a local bean, only the bean class itself gets LOCAL_BEAN, and
    // the other local interfaces get BUSINESS_LOCAL.
    constructor.insertAfter(
        "{" +
        // Register this wrapper common with the EJB reloader
        "  com.ibm.ejs.container.BeanMetaData bmd = ivBMD;" +
        "  getEJBReloader().registerEJSWrapperCommon(bmd.j2eeName, this);" +
        // Register wrapper classes to interfaces (for reloading interfaces)
        "  if (ivBMD.ivModuleVersion < 30) {" +
        "    boolean skip = true;" +
        "    if ($1 != null) {" +
        "      Class iface = isHome ? bmd.homeInterfaceClass : bmd.remoteInterfaceClass;" +
        "      EJBWrapperType type = isHome ? EJBWrapperType.REMOTE_HOME : EJBWrapperType.REMOTE;" +
        "      skip = skip & !__register(iface, $1, type);" +
        "    }" +
        "    if ($2 != null) {" +
        "      Class iface = isHome ? bmd.localHomeInterfaceClass : bmd.localInterfaceClass;" +
        "      EJBWrapperType type = isHome ? EJBWrapperType.LOCAL_HOME : EJBWrapperType.LOCAL;" +
        "      skip = skip & !__register(iface, $2, type);" +
        "    }" +
        "    if (!skip && !isHome) {" +
        "      jrLogger.echo(\"Watching EJB '\" + ivBMD.enterpriseBeanClassName + \"' for changes\");" +
        "    }" +
        "    if (skip) {" +
        "      jrLogger.log(\"Not watching EJB '\" + ivBMD.enterpriseBeanClassName + \"' for changes, no reloadable dependency found.\");" +
        "    }" +
        "  }" +
        "  if (ivBMD.ivModuleVersion >= 30 && !isHome) {" +
        "    boolean skip = true;" +
        "    com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();" +
        // Callback into JrEJBModuleMetaData, skip wrappers that were already registered
        "    if (mmd instanceof " + JrEJBModuleMetaData.class.getName() + ") {" +
        "       boolean wrapperAlreadyRegistered = ((" + JrEJBModuleMetaData.class.getName() + ") mmd).jrOnWrapperCreatedIsDuplicate(bmd.getJ2EEName());" +
        "       if (wrapperAlreadyRegistered)" +
        "          return;" +
        "    }" +
        "    Class[] ifaces =   bmd.ivBusinessRemoteInterfaceClasses;" +
        "    Class[] wrappers = bmd.ivBusinessRemoteImplClasses;" +
        // Remote business interfaces
        "    if (wrappers != null) {" +
        "      for (int i = 0; i < wrappers.length; i++) {" +
        "        skip = skip & !__register(ifaces[i], wrappers[i], EJBWrapperType.BUSINESS_REMOTE);" +
        "      }" +
        "    }" +
        // Local business interfaces
        "    ifaces =   bmd.ivBusinessLocalInterfaceClasses;" +
        "    wrappers = bmd.ivBusinessLocalImplClasses;" +
        "    EJBWrapperType wrapperType = bmd.ivLocalBean ? EJBWrapperType.LOCAL_BEAN : EJBWrapperType.BUSINESS_LOCAL;" +
        "    if (wrappers != null) {" +
        "      for (int i = 0; i < wrappers.length; i++) {" +
        "        skip = skip & !__register(ifaces[i], wrappers[i], wrapperType == EJBWrapperType.LOCAL_BEAN && ifaces[i] != bmd.enterpriseBeanClass ? EJBWrapperType.BUSINESS_LOCAL : wrapperType);" +
        "      }" +
        "    }" +
        // Logging
        "    if (!skip) {" +
        "      jrLogger.echo(\"Watching EJB3 '\" + ivBMD.enterpriseBeanClassName + \"' for changes\");" +
        "    } else {" +
        "      jrLogger.log(\"Not watching EJB3 '\" + ivBMD.enterpriseBeanClassName + \"' for changes, no reloadable dependency found.\");" +
        "    }" +
        "  }" +
        "}");
  }

  /**
   * Tries three constructor descriptors in turn. If none matches, the last NotFoundException
   * propagates out of process and the class is not instrumented.
   */
  private CtConstructor getConstructor(CtClass ctClass) throws NotFoundException {
    try {
      return ctClass.getConstructor("(Ljava/lang/Class;Ljava/lang/Class;Lcom/ibm/ejs/container/BeanId;Lcom/ibm/ejs/container/BeanMetaData;Lcom/ibm/ws/ejbcontainer/EJBPMICollaborator;Lcom/ibm/ejs/container/EJSContainer;Lcom/ibm/ejs/container/WrapperManager;Z)V");
    } catch (NotFoundException e) {
      try {
        // Same shape as the first descriptor, with PmiBean in place of EJBPMICollaborator.
        return ctClass.getConstructor("(Ljava/lang/Class;Ljava/lang/Class;Lcom/ibm/ejs/container/BeanId;Lcom/ibm/ejs/container/BeanMetaData;Lcom/ibm/websphere/pmi/PmiBean;Lcom/ibm/ejs/container/EJSContainer;Lcom/ibm/ejs/container/WrapperManager;Z)V");
      } catch (NotFoundException e2) {
        // This descriptor has an extra leading Class parameter, so the boolean is $9 rather than
        // $8.
        return ctClass.getConstructor("(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lcom/ibm/ejs/container/BeanId;Lcom/ibm/ejs/container/BeanMetaData;Lcom/ibm/websphere/pmi/PmiBean;Lcom/ibm/ejs/container/EJSContainer;Lcom/ibm/ejs/container/WrapperManager;Z)V");
      }
    }
  }

  /**
   * jrReconfigureEjb treats a reloaded class as relevant when it is the bean class or one of its
   * supertypes (isAssignableFrom) or is identical to a listed interceptor class. It sets the
   * needs-reconfigure flag only when the flag is not already set, so the echo appears once per
   * pending reconfiguration.
   */
  private void implementReloadHooks(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {

    // Marks the bean metadata for reconfiguration if the bean class or one of its interceptors was reloaded
    ctClass.addMethod(CtNewMethod.make(
            "private void jrReconfigureEjb(Class klass) {" +
                    // Should be reconfigured?
                    "  boolean reconfigure = false;" +
                    "  if (ivBMD.enterpriseBeanClass != null && klass.isAssignableFrom(ivBMD.enterpriseBeanClass)) {" +
                    "    reconfigure = true;" +
                    "  } else if (ivBMD.ivInterceptorMetaData != null && ivBMD.ivInterceptorMetaData.ivInterceptorClasses != null) {" +
                    "    for (int i = 0; i < ivBMD.ivInterceptorMetaData.ivInterceptorClasses.length; i++) {" +
                    "      if (klass == ivBMD.ivInterceptorMetaData.ivInterceptorClasses[i]) {" +
                    "        reconfigure = true;" +
                    "        break;" +
                    "      }" +
                    "    }" +
                    "  }" +
                    // Process again if needed
                    "  if (reconfigure && !((" + JrBeanMetaData.class.getName() + ") ivBMD).jrNeedsReconfigure()) {" +
                    "    jrLogger.echo(\"Updating EJB metadata for: \" + ivBMD.j2eeName);" +
                    "    ((" + JrBeanMetaData.class.getName() + ") ivBMD).jrSetNeedsReconfigure(true);" +
                    "  }" +
                    "}", ctClass));


    // Each element of the set must be a Class, since it is cast before use; an empty set does
    // nothing.
    ctClass.addMethod(CtMethod.make(
            "public void reconfigureEjbs(Set reloadedClasses) throws Exception {" +
                    "  for (Iterator it = reloadedClasses.iterator(); it.hasNext(); ) {" +
                    "    jrReconfigureEjb((Class) it.next());" +
                    "  }" +
                    "}", ctClass));

    // Must come before jrRedefineClean is compiled because that method calls __redefine.
    // jrRedefineClean catches every Throwable so one failing interface does not stop the rest.
    // jrRedefineWrapper looks up reloaded classes in the reverse index, and classes never
    // registered as a parent give null and are ignored.
    addRedefineMethod(cp, ctClass);
    // Helper method for redefineWrappers
    ctClass.addMethod(CtNewMethod.make(
            "private void jrRedefineClean(Class iface) {" +
                    "  try {" +
                    "    __redefine(iface);" +
                    "  } catch (Throwable t) {" +
                    "    jrLogger.errorEcho(t);" +
                    "  }" +
                    "}", ctClass));
    // Helper method for redefineWrappers
    ctClass.addMethod(CtNewMethod.make(
            "private void jrRedefineWrapper(Class klass) {" +
                    "  Collection ifaces = (Collection) __parentInterfaceToInterfacesMap.get(klass);" +
                    "  if (ifaces != null) {" +
                    "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
                    "      jrRedefineClean((Class) it.next());" +
                    "    }" +
                    "  }" +
                    "}", ctClass));
    // Plugin redefines each of the generated wrappers
    ctClass.addMethod(CtMethod.make(
            "public void redefineWrappers(Set reloadedClasses) throws Exception {" +
                    "  for (Iterator it = reloadedClasses.iterator(); it.hasNext(); ) {" +
                    "    jrRedefineWrapper((Class) it.next());" +
                    "  }" +
                    "}", ctClass));
  }

  /**
   * Adds three methods in dependency order, each calling the one before it:
   * __setMethodInfosIfNeeded, __setMethodInfos, then __redefine.
   */
  private void addRedefineMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {

    // Writes only to a non-null target whose exact class is wrapperClass and that is an
    // EJSWrapperBase. Subclasses are skipped, and reflection failures are logged rather than
    // thrown.
    ctClass.addMethod(CtNewMethod.make(
            "private void __setMethodInfosIfNeeded(" +
                    "    java.lang.reflect.Field methodInfosField, Object target, Class wrapperClass, Object[] methodInfos) {" +
                    "  if (target != null && target.getClass() == wrapperClass && com.ibm.ejs.container.EJSWrapperBase.class.isInstance(target)) {" +
                    "    try {" +
                    "      methodInfosField.set(target, methodInfos);" +
                    "    } catch (Exception e) {" +
                    "      jrLogger.log(\"Failed to set infos on: \" + target);" +
                    "      jrLogger.error(e);" +
                    "    }" +
                    "  }" +
                    "}", ctClass));

    // Uses whichever remote-object field name the class declares; if ivRemoteObject is absent,
    // ivRemoteObjectWrapper is assumed and the source below compiles only if that field exists.
    String remoteObjectField = JavassistUtil.hasDeclaredField(ctClass, "ivRemoteObject") ? "ivRemoteObject" : "ivRemoteObjectWrapper";

    // Looks up EJSWrapperBase's methodInfos field once and makes it accessible. It then pushes the
    // new array into every wrapper this instance holds (remote, remote object, local, and each
    // business local and remote) that matches wrapperClass.
    ctClass.addMethod(CtNewMethod.make(
            "private void __setMethodInfos(Class wrapperClass, Object[] methodInfos) {" +
                    "  java.lang.reflect.Field methodInfosField = com.ibm.ejs.container.EJSWrapperBase.class.getDeclaredField(\"methodInfos\");" +
                    "  " + ReflectionUtil.class.getName() + ".setAccessible(methodInfosField);" +
                    // Remote
                    "__setMethodInfosIfNeeded(methodInfosField, this.remoteWrapper, wrapperClass, methodInfos);" +
                    "__setMethodInfosIfNeeded(methodInfosField, this." + remoteObjectField + ", wrapperClass, methodInfos);" +
                    // Local
                    "__setMethodInfosIfNeeded(methodInfosField, this.localWrapper, wrapperClass, methodInfos);" +
                    "  if (this.ivBusinessLocal != null) {" +
                    "    for (int i = 0; i < this.ivBusinessLocal.length; i++) {" +
                    "__setMethodInfosIfNeeded(methodInfosField, this.ivBusinessLocal[i], wrapperClass, methodInfos);" +
                    "    }" +
                    "  }" +
                    "  if (this.ivBusinessRemote != null) {" +
                    "    for (int i = 0; i < this.ivBusinessRemote.length; i++) {" +
                    "__setMethodInfosIfNeeded(methodInfosField, this.ivBusinessRemote[i], wrapperClass, methodInfos);" +
                    "    }" +
                    "  }" +
                    "}", ctClass));


    // The interface must have been registered, or wrapperType is null and the NullPointerException
    // is caught by jrRedefineClean. Types whose name contains REMOTE (REMOTE, REMOTE_HOME,
    // BUSINESS_REMOTE) use remote metadata, and all others use local metadata. Non-home metadata
    // is reprocessed before methodInfos are read, so they reflect the reloaded bean. A 7-parameter
    // generateClassBytes gets a Class[] and an EJBMethodInfoImpl[] copy; otherwise the call takes
    // eight arguments, with isNamingCacheable false only for BUSINESS_LOCAL wrappers whose
    // bmd.type is not 2. If generation fails, bytecode stays null and redefinition is skipped, but
    // method infos are still pushed.
    ctClass.addMethod(CtNewMethod.make(
            "private void __redefine(Class iface) {" +

                    // Wrapper class and wrapper type
                    "  EJBWrapperType wrapperType = (EJBWrapperType) __interfaceToWrapperTypeMap.get(iface);" +
                    "  boolean isRemote = wrapperType.toString().indexOf(\"REMOTE\") != -1;" +
                    "  Class wrapperClass = (Class) __interfaceToWrapperClassMap.get(iface);" +
                    "  jrLogger.echoPrefix(\"Regenerating EJB class '\" + wrapperClass.getName() + \"'\");" +

                    // Bean meta data
                    "  com.ibm.ejs.container.BeanMetaData bmd = ivBMD;" +

                    // Get methods for the component interface and active business interfaces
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
                    // Calculate the methodInfos again
                    "  if (!isHome) {" +
                    "    try {" +
                    "      EJBReloader.jrReProcessMethodMetadata(ivBMD);" +
                    "    } catch (Throwable t) {" +
                    "      jrLogger.echo(\"Could not update bean meta data for '\" + ivBMD.enterpriseBeanClassName + \"'\");" +
                    "      jrLogger.errorEcho(t);" +
                    "    }" +
                    "  }" +

                    // Get class and method infos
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
                    // The argument layout depends on the generateClassBytes signature
                    "  if (__methodGenerateClassBytes.getParameterTypes().length == 7) {" +
                    "    com.ibm.ejs.container.EJBMethodInfoImpl[] ejbMethodInfos = new com.ibm.ejs.container.EJBMethodInfoImpl[methodInfos.length];" +
                    "    for (int i = 0; i < methodInfos.length; i++) {" +
                    "      ejbMethodInfos[i] = (com.ibm.ejs.container.EJBMethodInfoImpl) methodInfos[i];" +
                    "    }" +
                    "    args = new Object[] {" +
                    "        wrapperClass.getName(), new Class[]{iface}," +
                    "        wrapperType," +
                    "        methods, ejbMethodInfos," +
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
                    // The actual EJBWrapper class
                    "  try {" +
                    "    bytecode = (byte[]) __methodGenerateClassBytes.invoke(null, args);" +
                    "  } catch (Throwable t) {" +
                    "    jrLogger.echo(\"Could not regenerate EJB class '\" + wrapperClass.getName() + \"'\");" +
                    "    jrLogger.errorEcho(t);" +
                    "  }" +
                    // Redefine the wrapper class
                    "  try {" +
                    "    if (bytecode != null)" +
                    "      IntegrationFactory.getInstance().redefineReloadableClass(wrapperClass, bytecode);" +
                    "  } catch (Throwable t) {" +
                    "    jrLogger.echo(\"Could not redefine EJB class '\" + wrapperClass.getName() + \"'\");" +
                    "    jrLogger.errorEcho(t);" +
                    "  }" +

                    // Update the methodInfos field of the wrappers
                    "  __setMethodInfos(wrapperClass, methodInfos);" +
                    "}", ctClass));
  }

  /**
   * __redefine depends on this reference and invokes it with a null target as a static method.
   */
  private void storeGenerateClassClassBytesMethodReference(CtClass ctClass) throws CannotCompileException {
    // Remains null if EJBWrapper declares no generateClassBytes, in which case __redefine fails
    // and jrRedefineClean logs the error.
    ctClass.addField(CtField.make("private static Method __methodGenerateClassBytes;", ctClass));
    // Appended to the static initializer so the lookup runs once per class load; if several
    // methods share the name, the last one returned by getDeclaredMethods wins.
    ctClass.getClassInitializer().insertAfter(
            "{" +
                    "  Class clazz = com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapper.class;" +
                    "  Method[] methods = clazz.getDeclaredMethods();" +
                    "  for (int i = 0; i < methods.length; i++) {" +
                    "    Method method = methods[i];" +
                    "    if (\"generateClassBytes\".equals(method.getName())) {" +
                    "      " + ReflectionUtil.class.getName() + ".setAccessible(method);" +
                    "      __methodGenerateClassBytes = method;" +
                    "      jrLogger.log(\"Found \" + method);" +
                    "    }" +
                    "  }" +
                    "}");
  }
}
