/*
 * Rewrites a WebSphere EJB runtime class with Javassist so that EJB modules can be refreshed, and
 * new session beans deployed, while the server runs. process adds imports, a logger and an MMD
 * cache, and makes the class implement JrEjbRuntime. It then edits startModule, uninstall,
 * createReferenceContext, createModuleMetaData, initializeDeferredEJBImpl and
 * createNonPersistentAutomaticTimer, and adds public jr methods that reload code calls.
 * createModuleMetaData fills the MMD cache, uninstall empties it, and jrAddEJB and
 * jrRefreshtWsMetadata read it. When ivContextLock exists, startModule also fills a map of module
 * java contexts that jrBindInterfaces reads for newly added beans.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;
import org.zeroturnaround.jrebel.websphere.common.MutableRebelApplicationHolder;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;

public class AbstractEJBRuntimeCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Packages
    cp.importPackage("java.util");
    // Javassist importPackage also accepts a fully qualified class name, which makes just that
    // simple name, such as Context or HomeWrapperSet, resolvable in the source strings compiled
    // below.
    cp.importPackage("javax.naming.Context");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("com.ibm.ws.ejbcontainer.runtime");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.ejs.container");
    cp.importPackage("com.ibm.websphere.csi.HomeWrapperSet");

    // These imports let the injected source name WebsphereUtil, RebelApplication and the two
    // holder interfaces by their simple names, as getApp and the startModule prologue do.
    cp.importPackage(WebsphereUtil.class.getName());
    cp.importPackage(RebelApplication.class.getName());
    cp.importPackage(RebelApplicationHolder.class.getName());
    cp.importPackage(MutableRebelApplicationHolder.class.getName());

    // One static logger named WebSphere is shared by every instance and by all added methods, such
    // as jrAddEJB, jrBindInterfaces and jrAddEJBs.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // make methods accessible
    ctClass.getDeclaredMethod("finishBMDInit").setModifiers(Modifier.PUBLIC);
    // setModifiers replaces the access flags rather than adding to them, so each of the two
    // methods ends up with exactly the flag given.
    ctClass.getDeclaredMethod("uninstall").setModifiers(Modifier.PROTECTED);

    // Runs ahead of the edits whose injected source calls putMMD, removeMMD and getMMD, because
    // that source has to compile against the class as it stands at that point.
    WebsphereUtil.implementMmdCache(cp, ctClass);
    // Code outside this runtime can then cast an instance to JrEjbRuntime and reach the public jr
    // methods added on this class.
    ctClass.addInterface(cp.get(JrEjbRuntime.class.getName()));

    instrumentCreateModuleMetadata(ctClass);
    passApplicationReference(cp, ctClass);

    CtMethod startModule = ctClass.getDeclaredMethod("startModule");
    // Each store into ivMDO, ivInitData or ivAutomaticTimerBeans inside startModule is replaced
    // with empty source. startModule therefore no longer writes those fields, and whatever they
    // held before stays.
    startModule.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        String fieldName = f.getFieldName();
        if(f.isWriter() && ("ivMDO".equals(fieldName) || "ivInitData".equals(fieldName) || "ivAutomaticTimerBeans".equals(fieldName))) {
          f.replace("");
        }
      }
    });
    // Runs before the original body. The first argument is cast to RebelApplicationHolder, so it
    // must implement that interface. Only when an application is attached is the module registered
    // with that application's reloader.
    startModule.insertBefore(
        "RebelApplication app = ((" + RebelApplicationHolder.class.getName() + ") $1).getRebelApplication();" +
        "if (app != null) {" +
        "  app.getReloader().registerEjbModule($1);" +
        "}"
    );
    suppressEJBConfigurationExceptionInStartModule(ctClass);

    CtMethod uninstall = ctClass.getDeclaredMethod("uninstall");
    // Before the original teardown runs, the module's entry is removed from the MMD cache by J2EE
    // name. A JrEJBModuleMetaData is also told about the undeploy, so its own state is released
    // while the metadata is still intact.
    uninstall.insertBefore(
        "com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = $1;" +
        "removeMMD(mmd.getJ2EEName());" +
        "if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) {" +
        "  ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrOnUndeploy();" +
        "}"
    );

    // Binding for new beans and jrAddEJB both depend on ivContextLock, so they are added only when
    // the class declares that field. Otherwise jrAddEJBs, jrAddEJB and jrClearEjbClassCache are
    // absent from the class.
    if(JavassistUtil.hasDeclaredField(ctClass, "ivContextLock")) {
      addNameSpaceBindingForNewEJBs(ctClass, startModule);
      addJrAddEjbMethod(ctClass);
    }

    CtMethod initializeDeferredEJBImpl = ctClass.getDeclaredMethod("initializeDeferredEJBImpl");
    // Every call named unload inside initializeDeferredEJBImpl is replaced with empty source,
    // whatever its receiver, so deferred initialization no longer performs those calls.
    initializeDeferredEJBImpl.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if(m.getMethodName().equals("unload")) {
          m.replace("");
        }
      }
    });

    processWSmetadataReloading(cp, ctClass);

    // As added here, the method has an empty body, so the call injected into
    // createNonPersistentAutomaticTimer below compiles but has no effect from this file alone.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrAddTaskInfo(JrAutomaticTimerBean timerBean, Object taskInfo) {}", ctClass));
    if (JavassistUtil.hasDeclaredMethod(ctClass, "createNonPersistentAutomaticTimer")) {
      CtMethod createNonPersistentAutomaticTimer = ctClass.getDeclaredMethod("createNonPersistentAutomaticTimer");
      // The original start call still runs first. Its receiver ($0) is then passed, together with
      // the method's local timerBean, to jrAddTaskInfo. That source compiles only if the method
      // has a local named timerBean.
      createNonPersistentAutomaticTimer.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if("start".equals(m.getMethodName())) {
            m.replace("{" +
                "  $proceed($$);" +
                "  jrAddTaskInfo((JrAutomaticTimerBean) timerBean, $0);" +
                "}");
          }
        }
      });
    }

    // The parameter is typed Object, so callers need no BeanMetaData type. The home is replaced
    // only when EJSContainer.homeOfHomes is a JrHomeOfHomes; otherwise the call does nothing.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrUpdateHome(Object o) {" +
        "  com.ibm.ejs.container.BeanMetaData bmd = (com.ibm.ejs.container.BeanMetaData) o;" +
        "  if (EJSContainer.homeOfHomes instanceof " + JrHomeOfHomes.class.getName() + ") {" +
        "    ((" + JrHomeOfHomes.class.getName() + ") EJSContainer.homeOfHomes).replaceHome(bmd);" +
        "  }" +
        "}", ctClass));
  }

  /**
   * Makes every reference context built in createReferenceContext carry its bean's
   * RebelApplication. During an EJB reload, it also refreshes an existing JrReferenceContextImpl
   * before the original code runs.
   */
  private void passApplicationReference(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException
  {
    // getApp first tries the source itself, then the module that WebsphereUtil.getModule returns
    // for it. It returns null when neither is a RebelApplicationHolder.
    ctClass.addMethod(CtMethod.make(
        "private RebelApplication getApp(Object source) {" +
        "  RebelApplicationHolder holder = null;" +
        "  if (source instanceof RebelApplicationHolder) {" +
        "    holder = (RebelApplicationHolder) source;" +
        "  } else {" +
        "    Object module = WebsphereUtil.getModule(source);" +
        "    if (module instanceof RebelApplicationHolder) {" +
        "      holder = (RebelApplicationHolder) module;" +
        "    }" +
        "  }" +
        "  return holder != null ? holder.getRebelApplication() : null;" +
        "}", ctClass));

    CtMethod createReferenceContext = ctClass.getDeclaredMethod("createReferenceContext");

    // The second argument for afterBMDRefresh depends on the pool. Without
    // ComponentNameSpaceConfigurationProvider, the result of finishBMDInitForReferenceContext(bmd)
    // is passed. With it, a new ComponentNameSpaceConfigurationProviderImpl over bmd and this
    // runtime is passed.
    String compNSConfig = cp.getOrNull("com.ibm.wsspi.injectionengine.ComponentNameSpaceConfigurationProvider") == null ?
        "finishBMDInitForReferenceContext(bmd)" :
        "new ComponentNameSpaceConfigurationProviderImpl(bmd, this)";
    // Only while EJBReloader reports a reload, and only if the bean already holds a
    // JrReferenceContextImpl, is that context refreshed. This happens before the original method
    // builds anything.
    createReferenceContext.insertBefore(
        "if (bmd.ivReferenceContext instanceof JrReferenceContextImpl && EJBReloader.isReloading()) {" +
        "  ((JrReferenceContextImpl) bmd.ivReferenceContext).afterBMDRefresh(bmd, "+compNSConfig+");" +
        "}");

    // After each call named add, its result is kept. The receiver gets the bean metadata and the
    // added argument when it is a JrReferenceContextImpl. Then, unconditionally, it gets the
    // application from getApp, which may be null. The cast assumes every such receiver is a
    // MutableRebelApplicationHolder.
    createReferenceContext.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("add".equals(m.getMethodName())) {
          m.replace(
              "$_ = $proceed($$);" +
              "if ($0 instanceof JrReferenceContextImpl) {" +
              "  ((JrReferenceContextImpl) $0).afterBMDInit(bmd, $1);" +
              "}" +
              "((MutableRebelApplicationHolder) $0).setRebelApplication(getApp(bmd));");
        }
      }
    });
  }

  /**
   * Occurrences of ivManagedBeansOnly in startModule are counted in bytecode order, and only the
   * one at index toRemove is replaced so that it yields true. Without isZOS, count 0 equals
   * toRemove 0, so the first occurrence changes. With isZOS, the second one changes. Later
   * occurrences are left as they are.
   */
  private void suppressEJBConfigurationExceptionInStartModule(CtClass ctClass)
      throws NotFoundException, CannotCompileException
  {
    final int toRemove = JavassistUtil.hasDeclaredField(ctClass, "isZOS") ? 1 : 0;
    CtMethod startBean = ctClass.getDeclaredMethod("startModule");
    startBean.instrument(new ExprEditor() {
      private int count = 0;

      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("ivManagedBeansOnly".equals(f.getFieldName())) {
          if (count == toRemove) {
            f.replace("$_ = true;");
          }
          count++;
        }
      }
    });
  }

  /**
   * Without bytecode metadata, jrRefreshtWsMetadata finds the cached module metadata by J2EE name
   * and reruns finishBMDInitForReferenceContext for that component's BeanMetaData. With bytecode
   * metadata, it gets an empty body, so callers can invoke it in both cases.
   */
  private void processWSmetadataReloading(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    if(!WebsphereUtil.hasByteCodeMetaData(cp)) {
      ctClass.addMethod(CtNewMethod.make(
          "public void jrRefreshtWsMetadata(Object j2EENameObj) throws java.lang.Exception {" +
          "  com.ibm.websphere.csi.J2EEName j2EEName = (com.ibm.websphere.csi.J2EEName) j2EENameObj;" +
          "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = getMMD(j2EEName);" +
          "  com.ibm.ws.metadata.ModuleDataObject mdo = mmd.ivMDO;" +
          "  com.ibm.ws.metadata.ComponentDataObject eb = mdo.getComponentDataObject(j2EEName.getComponent()); " +

            "  com.ibm.ejs.container.BeanMetaData bmd = (com.ibm.ejs.container.BeanMetaData) mmd.ivBeanMetaDatas.get(j2EEName.getComponent());" +
          "  finishBMDInitForReferenceContext(bmd);" +
          "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make(
          "public void jrRefreshtWsMetadata(Object j2EENameObj) throws java.lang.Exception {}", ctClass));
    }
  }

  /**
   * startModule records each java context that createJavaContext returns, keyed by the module's
   * ivMDO. jrBindInterfaces can later look up global, app and module subcontexts for beans added
   * after the module started.
   */
  private void addNameSpaceBindingForNewEJBs(CtClass ctClass, CtMethod startModule)
      throws CannotCompileException, NotFoundException
  {
    // Weak keys let an entry go once its MDO object is no longer strongly reachable. The
    // synchronized wrapper guards the map for startModule writers and jrBindInterfaces readers on
    // different threads.
    ctClass.addField(CtField.make(
        "private final Map jrModuleJavaContexts = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    // The local is added before instrument runs, because the replacement source below reads
    // mmd.ivMDO. It holds the startModule parameter at index 1.
    JavassistUtil.addLocalForParameter(startModule, 1, "mmd");

    startModule.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createJavaContext".equals(m.getMethodName())) {
          m.replace(
              "{" +
              "  $_ = $proceed($$);" +
              "  Object mdoObj = mmd.ivMDO;" +
              "  jrModuleJavaContexts.put(mdoObj, $_);" +
              "}");
        }
      }
    });
    addJrBindInterfacesMethod(ctClass);
  }

  /**
   * jrBindInterfaces returns at once for type 7. Otherwise it binds remote interfaces, then local
   * ones, into the same contexts. A deferred-init bean gets a null wrapper set; other beans are
   * started first to obtain one. singleGlobalInterface is true when the counts sum to 1, for
   * example 1 remote and 0 local. The context map must hold an entry for mdoObj, because its
   * lookup is dereferenced directly.
   */
  private void addJrBindInterfacesMethod(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
        "private void jrBindInterfaces(com.ibm.ejs.container.BeanMetaData bmd, Object mdoObj) {" +
        "  if (bmd.type == 7) {" +
        "    return;" +
        "  }" +
        "  boolean dobind = true;" +
        "  HomeWrapperSet homeSet;" +
        "  if (bmd.ivDeferEJBInitialization) {" +
        "    homeSet = null;" +
        "  }" +
        "  else {" +
        "    EJSHome home = this.startBean(bmd);" +
        "    homeSet = home.getWrapperSet();" +
        "  }" +
        "  int numRemoteInterfaces = this.countInterfaces(bmd, false);" +
        "  int numLocalInterfaces = this.countInterfaces(bmd, true);" +
        "  boolean singleGlobalInterface = numRemoteInterfaces + numLocalInterfaces == 1; " +

        "  Context ctx = this.getContext(); " +
        "  Context jrModuleJavaCtx = (Context) jrModuleJavaContexts.get(mdoObj); " +

        "  Context globalCtx = (Context) jrModuleJavaCtx.lookup(\"global\"); " +
        "  Context appCtx = (Context) jrModuleJavaCtx.lookup(\"app\"); " +
        "  Context moduleCtx = (Context) jrModuleJavaCtx.lookup(\"module\"); " +
        "  " +
        "  this.bindInterfaces( " +
        "      ctx, " +
        "      this.getBatchContext(ctx), " +
        "      globalCtx, " +
        "      appCtx, " +
        "      moduleCtx, " +
        "      dobind, " +
        "      bmd, " +
        "      homeSet, " +
        "      false, " +
        "      numRemoteInterfaces, " +
        "      singleGlobalInterface " +
        "  ); " +
        "  this.bindInterfaces( " +
        "      ctx, " +
        "      this.getBatchContext(ctx), " +
        "      globalCtx, " +
        "      appCtx, " +
        "      moduleCtx, " +
        "      dobind, " +
        "      bmd, " +
        "      homeSet, " +
        "      true, " +
        "      numLocalInterfaces, " +
        "      singleGlobalInterface " +
        "  ); " +

        "  jrLogger.trace(\"Bound interfaces for bmd: {}\", bmd);" +
        "}",
        ctClass));
  }

  /**
   * jrClearEjbClassCache empties the MDO's component and class data maps, reached by field name
   * through reflection. jrAddEJB sets unlockNeeded only after lock() returns, so finally never
   * unlocks a lock it did not take. It calls finishCDO only when the module version is at least 30
   * and metadata is not complete. For a new bean it creates metadata, processes bindings, adds the
   * home and binds interfaces, in that order.
   */
  private void addJrAddEjbMethod(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public void jrClearEjbClassCache(Object mdoObj) {" +
        "  com.ibm.ws.metadata.ModuleDataObject mdo = (com.ibm.ws.metadata.ModuleDataObject) mdoObj;" +
        "  Map m = (Map) ReflectionUtil.getFieldValue(mdo, \"iv_ComponentDataObjectHashMap\");" +
        "  m.clear();" +
        "  m = (Map) ReflectionUtil.getFieldValue(mdo, \"iv_ClassDataObjectHashMap\");" +
        "  m.clear();" +
        "}",
        ctClass));

    // Returns false when the MDO is missing, no component name is found, the class is not one of
    // the listed EJB types, or the bean already exists; an existing bean only has its interface
    // names updated. An exception is caught and logged, and also gives false. Returns true otherwise.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean jrAddEJB(java.io.InputStream is, Object mdoObj, Object ejsContainerObj) {" +
        "  com.ibm.ws.metadata.ModuleDataObject mdo = (com.ibm.ws.metadata.ModuleDataObject) mdoObj;" +
        "  com.ibm.ejs.container.EJSContainer ejsContainer = (com.ibm.ejs.container.EJSContainer) ejsContainerObj;" +
        "  if (mdo == null) { " +
        "     jrLogger.log(\"ModuleDataObject was null, can't add EJB without MDO\"); return false;" +
        "   }" +
        "  com.ibm.websphere.csi.J2EEName modName = mdo.iv_Key;" +
        "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = getMMD(modName);" +
        "  boolean unlockNeeded = false;" +
        "  try {" +
        "    ivContextLock.lock();" +
        "    unlockNeeded = true;" +

        "    com.ibm.ws.metadata.annotations.AnnotationConfigReader acr = new com.ibm.ws.metadata.annotations.AnnotationConfigReader();" +
        "    org.objectweb.asm.ClassReader cr = new org.objectweb.asm.ClassReader(is);" +
        "    org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(org.objectweb.asm.ClassWriter.COMPUTE_MAXS);" +
        "    com.ibm.ws.metadata.annotations.ASMClassAdapter classAdapter = " +
        "        (com.ibm.ws.metadata.annotations.ASMClassAdapter) ReflectionUtil.invoke(acr, \"getClassAdapter\", cw, acr, mdo);" +
        "    cr.accept(classAdapter, org.objectweb.asm.ClassReader.SKIP_DEBUG);" +
        "    com.ibm.ws.metadata.ClassDataObject classDataObject = (com.ibm.ws.metadata.ClassDataObject) " +
        "        ReflectionUtil.invoke(classAdapter, \"getCDO\");" +

        "    com.ibm.websphere.csi.J2EEName ejbName = null;" +
        "    boolean isNewBean = false;" +
        "    if (classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE) != null && ejsContainer != null) {" +
        "      Integer ejbType = (Integer) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE);" +
        "      if (ejbType.intValue() == 2 || ejbType.intValue() == 3 || ejbType.intValue() == 4) {" +
        "        String componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_NAME);" +
        "        if (componentName == null) {" +
        "          componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.SHORT_CLASS_NAME);" +
        "        }" +
        "        if (componentName == null) {" +
        "          jrLogger.log(\"Component name for EJB was null\");" +
        "          return false;" +
        "        }" +
        "        ejbName = com.ibm.ws.metadata.MetaDataOrchestrator.sv_J2EENameFactory.create(modName.getApplication(), modName.getModule(), componentName);" +
        "        if (ejsContainer.homeOfHomes.getHomeRecord(ejbName) == null) {" +
        "          isNewBean = true;" +
        "          jrLogger.echo(\"Found new session EJB: \" + ejbName);" +
        "        }" +
        "      }" +
        "    }" +
        "    if (ejbName == null)" +
        "      return false;" +
        "    com.ibm.ws.metadata.ComponentDataObject eb = mdo.getComponentDataObject(ejbName.toString());" +
        "    if (eb == null) " +
        "      eb = mdo.getComponentDataObject(ejbName.getComponent());" +
        "    Integer version = (Integer)mdo.getEntry(com.ibm.ws.metadata.MDOFields.MODULE_VERSION);" +
        "    if (version.intValue() >= 30) {" +
        "      boolean metadataComplete = ((Boolean) mdo.getEntry(com.ibm.ws.metadata.MDOFields.METADATA_COMPLETE)).booleanValue();" +
        "      if (!(metadataComplete)) {" +
        "        eb.finishCDO();" +
        "      }" +
        "    }" +

        "    if (!isNewBean) {" +
        "      com.ibm.ejs.container.BeanMetaData bmd = (com.ibm.ejs.container.BeanMetaData) mmd.ivBeanMetaDatas.get((String)eb.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.EJB_NAME));" +
        "      bmd.ivCDO = eb;" +
        "      bmd.homeInterfaceClassName = ((String)eb.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.REMOTE_HOME_INTERFACE));;" +
        "      bmd.localHomeInterfaceClassName = ((String)eb.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.LOCAL_HOME_INTERFACE));" +
        "      bmd.ivBusinessRemoteInterfaceClassNames = ((String[])eb.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.REMOTE_BUSINESS_INTERFACES));" +
        "      bmd.ivBusinessLocalInterfaceClassNames = ((String[])eb.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.LOCAL_BUSINESS_INTERFACES));" +
        "      return false;" +
        "    }" +

        "    com.ibm.ejs.container.BeanMetaData bmd = createBeanMetaData(mmd, mdo, eb);" +
        "    if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) {" +
        "      ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrIncrementEJBCount();" +
        "    } else {" +
        "      jrLogger.log(\"Module metadata is not instance of org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData: \" " +
        "          + mmd.getClass().getName());" +
        "    }" +
        "    this.ivEJBMDOrchestrator.processEJBJarBindings(mmd, mdo);" +
        "    addHome(bmd);" +
        "    jrBindInterfaces(bmd, mdoObj);" +
        "    jrLogger.echo(\"Deployed new EJB: \" + bmd.j2eeName);" +
        "  } catch (Exception e) {" +
        "    jrLogger.error(e);" +
        "    return false;" +
        "  } finally {" +
        "    if (unlockNeeded) {" +
        "      ivContextLock.unlock();" +
        "    }" +
        "  }" +
        "  return true;" +
        "}",
        ctClass));
    // Files are handled one at a time and result ORs the outcomes, so it is true if at least one
    // file deployed a new bean. A failure on one file is logged without stopping the rest, and
    // each opened stream is closed in finally. o appears only in the log line.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrAddEJBs(Object o, Set changedClasses, Object mdObj, Object ejsContainerObj) {" +
        "  boolean result = false;" +
        "  for (Iterator it = changedClasses.iterator(); it.hasNext(); ) {" +
        "    java.io.InputStream is = null;" +
        "    try {" +
        "      java.io.File f = (java.io.File) it.next();" +
        "      jrLogger.info(\"Add new ejb from {} in module {}\", f, MiscUtil.identityToString(o));" +
        "      is = new java.io.FileInputStream(f);" +
        "      result |= jrAddEJB(is, mdObj, ejsContainerObj);" +
        "    } catch (Exception e) {" +
        "      jrLogger.error(e);" +
        "    } finally {" +
        "      if (is != null) try { is.close(); } catch (Exception e1) {}" +
        "    }" +
        "  }" +
        "  return result;" +
        "}",
        ctClass));
  }

  /**
   * Each module metadata that the orchestrator creates is cached under its J2EE name, and the same
   * object is returned unchanged. When createModuleMetaData is not declared, the NotFoundException
   * is swallowed and nothing is cached through this path.
   */
  private void instrumentCreateModuleMetadata(CtClass ctClass) throws CannotCompileException, NotFoundException {
    try {
      CtMethod cmm = ctClass.getDeclaredMethod("createModuleMetaData");
      cmm.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("com.ibm.ws.metadata.ejb.EJBMDOrchestrator".equals(m.getClassName())
              && "createEJBModuleMetaDataImpl".equals(m.getMethodName())) {
            m.replace(
                "com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = $proceed($$);" +
                "putMMD(mmd.getJ2EEName(), mmd);" +
                "jrLogger.info(\"cached MMD for \" + mmd.getJ2EEName());" +
                "$_ = mmd;");
          }
        }
      });
    } catch(NotFoundException ignored) {}
  }

  /**
   * Cached output is keyed on whether bytecode metadata is present, the same flag that picks the
   * body of jrRefreshtWsMetadata, so a cached class never carries the wrong variant.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(WebsphereUtil.hasByteCodeMetaData(cp));
  }
}
