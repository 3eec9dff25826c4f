/*
 * Rewrites the WebSphere EJB runtime class with Javassist so timers and beans can be recreated or
 * added while the server runs. Each run adds a logger, records started automatic timers through
 * jrAddTaskInfo, and adds jrCancelTimer and jrCreateTimer. When WASModuleInitData exists, it also
 * stores each module's ModuleDataObject in an added __jrMDO field, tracks module metadata by J2EE
 * name through putMMD, getMMD and removeMMD, and adds jrAddEJBs and jrAddEJB, which parse changed
 * class files into new beans. Those bean methods depend on createModuleInitData and
 * createModuleMetaData having already run for the module.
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
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

/**
 * Cares about beans creation/destroying.
 */
public class WASEJBRuntimeImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The source strings compiled below use short names, so the package imports must come first.
   * After that, order matters where noted: the MMD cache is implemented before uninstall is made
   * protected, and the hierarchy checks run before either superclass is changed.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist resolves the short names used in the source strings below, such as TaskInfo,
    // Logger, ReflectionUtil and NameSpaceBinder, only through these imports. Dropping one breaks
    // compilation of whichever snippet uses it.
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ejs.container");
    cp.importPackage("com.ibm.websphere.csi");
    cp.importPackage("com.ibm.websphere.scheduler");
    cp.importPackage("com.ibm.ws.ejbcontainer.runtime.NameSpaceBinder");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");

    // add field for logging
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // //////// TIMERS /////////////
    ctClass.addMethod(CtNewMethod.make("public void jrAddTaskInfo(JrAutomaticTimerBean timerBean, Object taskInfo) {"
        + "  timerBean.jrAddTaskInfo(taskInfo);" + "}", ctClass));
    // Each replacement runs inside the instrumented method, so the local timerBean that it casts
    // to JrAutomaticTimerBean must be in scope there. On the non-persistent path, $proceed($$)
    // starts the timer and $0, the object start was called on, is what gets recorded. For
    // persistent timers, $_ is the task info returned by createSchedulerTaskInfo.
    CBPs.process(cp, ctClass)
    // instrument creation of non-persistent timers to register the started timer
    .instrumentAll("createNonPersistentAutomaticTimers",
        CBPs.replaceMethodCall("start", "{  $proceed($$);  jrAddTaskInfo((JrAutomaticTimerBean) timerBean, $0);}"))
        // always treat the persistent timer task group as not existing
        .instrument("createPersistentAutomaticTimers", CBPs.replaceMethodCall("existsTaskGroup", "$_ = false;"))
        // register the task infos created for persistent timers
        .instrument("createAutomaticTimerTaskInfos",
            CBPs.replaceMethodCall("createSchedulerTaskInfo", "{  $_ = $proceed($$);  jrAddTaskInfo((JrAutomaticTimerBean) timerBean, $_);}"));

    // cancel the timer
    ctClass.addMethod(CtMethod
        .make("public void jrCancelTimer(Object task) {"
            + "  if (task instanceof TaskInfo){"
            + "    String taskId = ((TaskInfo) task).getTaskId();"
            + "    jrLogger.info(\"Cancelling persistent task with ID {}\", taskId);"
            + "    getTimerServiceScheduler().cancel(taskId, true);"
            + "  } else {"
            + "    jrLogger.info(\"Cancelling non-persistent task with ID {}\", task);"
            + "    ((TimerNpImpl) task)."
            + (JavassistUtil
                .hasDeclaredMethod(cp, "com.ibm.ejs.container.TimerNpImpl", "destroy") ? "destroy" : "cancel") + "();"
            + "  }" + "}", ctClass));

    // start the timer
    String createTimers;
    // Runtimes that declare createAutomaticTimers get one call to it. Otherwise jrCreateTimer
    // calls the non-persistent and then the persistent creator, the same two methods instrumented
    // above, so timers made through jrCreateTimer are recorded through jrAddTaskInfo.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "createAutomaticTimers")) {
      createTimers = "createAutomaticTimers(appName, moduleName, timerBeans);";
    } else {
      createTimers = "createNonPersistentAutomaticTimers(appName, moduleName, timerBeans);"
          + "createPersistentAutomaticTimers(appName, moduleName, timerBeans);";
    }
    // The parameter names appName, moduleName and timerBeans must match the names used in
    // createTimers, because that string is pasted into this body as is.
    ctClass.addMethod(CtMethod.make("public void jrCreateTimer(String appName, String moduleName, List timerBeans) {" + createTimers
        + "}", ctClass));

    // Everything below needs WASModuleInitData; without it, the class keeps only the logger and
    // timer methods. getCachingPolicy keys on the same check, so the two outputs are cached apart.
    if (!hasModuleInitData(cp)) {
      return;
    }

    processCreateModuleInitData(cp, ctClass);
    // The added uninstall and jrAddEJB reach into SharedEJBRuntimeImpl's ivContextLock and
    // AbstractEJBRuntime's uninstall. The direct superclass and its superclass must therefore have
    // exactly these names, and any other hierarchy stops processing with CannotCompileException.
    // By this point WASModuleInitData has already gained __jrMDO.
    CtClass sharedEJBRuntimeClass = ctClass.getSuperclass();
    CtClass abstractEJBRuntimeClass = sharedEJBRuntimeClass.getSuperclass();

    if (!"com.ibm.ws.ejbcontainer.runtime.SharedEJBRuntimeImpl".equals(sharedEJBRuntimeClass.getName())) {
      throw new CannotCompileException("Changed hierarchy for WASEJBRuntimeImpl super=" + sharedEJBRuntimeClass.getName());
    }
    if (!"com.ibm.ws.ejbcontainer.runtime.AbstractEJBRuntime".equals(abstractEJBRuntimeClass.getName())) {
      throw new CannotCompileException("Changed hierarchy for WASEJBRuntimeImpl super.super=" + abstractEJBRuntimeClass.getName());
    }

    // The snippets below call putMMD, getMMD and removeMMD on this class, so these must be
    // reachable from it before those snippets compile.
    WebsphereUtil.implementMmdCache(cp, abstractEJBRuntimeClass); // should be before we make uninstall protected

    // Made protected so that jrAddEJB, compiled into this subclass, can lock and unlock
    // ivContextLock directly.
    sharedEJBRuntimeClass.getField("ivContextLock").setModifiers(Modifier.PROTECTED | Modifier.FINAL);

    ctClass.addInterface(cp.get(JrEjbRuntime.class.getName()));
    // Overrides createModuleMetaData so that each module's metadata is stored under its J2EE name.
    // getMMD in jrAddEJB and removeMMD in uninstall look it up there later.
    instrumentCreateModuleMetadata(ctClass);

    // add method to add ejb to Container's home etc
    addJrAddEjbMethod(cp, ctClass);
    // uninstall on AbstractEJBRuntime becomes protected so that the protected override added next
    // can both override it and call super.uninstall. That override first drops the module from the
    // MMD table and calls jrOnUndeploy on a JrEJBModuleMetaData, then lets the inherited uninstall
    // run.
    abstractEJBRuntimeClass.getDeclaredMethod("uninstall").setModifiers(Modifier.PROTECTED);

    ctClass.addMethod(CtMethod
        .make("protected void uninstall(com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd, boolean unbindNow) throws com.ibm.ws.exception.RuntimeWarning {"
            + "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = $1;"
            + "  removeMMD(mmd.getJ2EEName());"
            + "  if (mmd instanceof JrEJBModuleMetaData) {"
            + "       ((JrEJBModuleMetaData) mmd).jrOnUndeploy();"
            + "  }"
            + "  super.uninstall(mmd,unbindNow);"
            + "}", ctClass));

    // Added only when the runtime declares ivComponentInitializationCollaborators.
    // jrReruntInitializationCollaborators casts its argument to BeanMetaData and calls starting on
    // each collaborator in array order. It skips managed beans and does nothing when the array is
    // null.
    if (JavassistUtil.hasDeclaredField(ctClass, "ivComponentInitializationCollaborators")) {

      // make sure to rerun ComponentInitializationCollaborator.starting
      ctClass.addInterface(cp.get(JrInitializationCollaboratorHelper.class.getName()));
      ctClass.addMethod(CtNewMethod.make("public void jrReruntInitializationCollaborators(Object beanMetadata) {"
          + "  BeanMetaData bmd = (BeanMetaData) beanMetadata;"
          + "  EJBComponentMetaData ejbCMD = (EJBComponentMetaData) bmd;"
          + "  if (!bmd.isManagedBean() && this.ivComponentInitializationCollaborators != null) {"
          + "    for (int i = 0; i < this.ivComponentInitializationCollaborators.length; i++) {"
          + "      this.ivComponentInitializationCollaborators[i].starting(ejbCMD);" + "    }" + "  }" + "}", ctClass));
    }

  }

  /**
   * getOrNull returns null instead of throwing when the class is absent, so this is a plain
   * presence test, used by both process and getCachingPolicy.
   */
  private boolean hasModuleInitData(ClassPool cp) {
    return cp.getOrNull("com.ibm.ws.metadata.ejb.WASModuleInitData") != null;
  }

  /**
   * Injects a field referencing the ModuleDataObject into WASModuleInitData.
   * 
   * @param cp
   * @param ctClass
   * @throws Exception
   */
  private void processCreateModuleInitData(ClassPool cp, CtClass ctClass) throws Exception {
    // We add a field __jrMDO to WASModuleInitData. We use this field
    // to get a reference to the ModuleDataObject, where we find new EJB.
    CtClass wasInitDataClass = cp.get("com.ibm.ws.metadata.ejb.WASModuleInitData");
    // This changes WASModuleInitData itself, a different class from the one being processed, so
    // its instances get a __jrMDO slot that starts as null.
    wasInitDataClass.addField(CtField.make("public com.ibm.ws.metadata.ModuleDataObject __jrMDO = null;", wasInitDataClass));
    CtMethod method = ctClass.getDeclaredMethod("createModuleInitData");
    // insertAfter runs once createModuleInitData returns normally. $_ is the returned init data,
    // and $4 is its fourth argument, taken to be the ModuleDataObject, so the signature must keep
    // that object in fourth place. Until this has run for a module, __jrMDO stays null and the
    // reflective reads in jrClearEjbClassCache and jrAddEJB have no object to read from.
    method.insertAfter("((com.ibm.ws.metadata.ejb.WASModuleInitData)$_).__jrMDO=$4;");
  }

  /**
   * Add EJb to home
   *
   * @param cp
   * @param ctClass
   * @throws CannotCompileException in case of problems
   */
  private void addJrAddEjbMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // jrClearEjbClassCache empties the component and class data maps held by the module's
    // ModuleDataObject. It reads them by field name through ReflectionUtil, so both field names
    // must exist on that object.
    ctClass.addMethod(CtNewMethod.make("public void jrClearEjbClassCache(Object mdoObj) {"
        + "  com.ibm.ws.metadata.ejb.WASModuleInitData mdo = (com.ibm.ws.metadata.ejb.WASModuleInitData) mdoObj;"
        + "  Map m = (Map) ReflectionUtil.getFieldValue(mdo.__jrMDO, \"iv_ComponentDataObjectHashMap\");" + "  m.clear();"
        + "  m = (Map) ReflectionUtil.getFieldValue(mdo.__jrMDO, \"iv_ClassDataObjectHashMap\");" + "  m.clear();" + "}", ctClass));

    // Returns false when the init data is null, when no component name is found, when the class is
    // not EJB type 2, 3 or 4, or when an EJB container is not given. For a bean that already has a
    // home record, it refreshes the existing BeanMetaData's init data and interface names and
    // returns false. It returns true once a new bean has been built, added, homed and bound. It
    // also returns false when an exception is caught after the null check, after logging it.
    // ivContextLock is held for the whole analysis and released only if lock()
    // succeeded. The component name falls back to the short class name. The component data is
    // looked up by full J2EE name first, then by component name. For module version 30 or higher
    // that is not metadata complete, finishCDO runs before the bean init data is built. Whether
    // addBean or ivBeans.add is used is fixed when the class is instrumented. The name-space
    // binder's end runs even if binding fails.
    ctClass.addMethod(CtNewMethod.make("private boolean jrAddEJB(java.io.InputStream is, Object mdoObj, Object ejsContainerObj) {"

    // MDI is used to find BeanDatas
        + "  com.ibm.ws.metadata.ejb.WASModuleInitData mdo = (com.ibm.ws.metadata.ejb.WASModuleInitData) mdoObj;"

    // ejsContainer is used to look up existing home records
        + "  com.ibm.ejs.container.EJSContainer ejsContainer = (com.ibm.ejs.container.EJSContainer) ejsContainerObj;"

    + "  if (mdo == null) {"
        + "     jrLogger.info(\"ModuleInitData was null, can't add EJB without MDI\");"
        + "    jrLogger.error(new RuntimeException(\"ModuleInitData was null, can't add EJB without MDI\"));" + "    return false;"
        + "  }"

    + "  com.ibm.websphere.csi.J2EEName modName = mdo.ivJ2EEName;"

    + "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = getMMD(modName);"

    + "  boolean unlockNeeded = false;"
        + "  try {"
        + "    ivContextLock.lock();"
        + "    unlockNeeded = true;"
        + "    com.ibm.ws.metadata.annotations.AnnotationConfigReader acr = new com.ibm.ws.metadata.annotations.AnnotationConfigReader();"
        + "    org.objectweb.asm.ClassReader cr = new org.objectweb.asm.ClassReader(is);"
        + "    org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(org.objectweb.asm.ClassWriter.COMPUTE_MAXS);"

    + "    com.ibm.ws.metadata.annotations.ASMClassAdapter classAdapter = "
        + "        (com.ibm.ws.metadata.annotations.ASMClassAdapter) ReflectionUtil.invoke(acr, \"getClassAdapter\", cw, acr, mdo.__jrMDO);"

    + "    cr.accept(classAdapter, org.objectweb.asm.ClassReader.SKIP_DEBUG);"

    + "    com.ibm.ws.metadata.ClassDataObject classDataObject = "
        + "        (com.ibm.ws.metadata.ClassDataObject) ReflectionUtil.invoke(classAdapter, \"getCDO\");"

    + "    com.ibm.websphere.csi.J2EEName ejbName = null;"
        + "    boolean isNewBean = false;"
        + "    if (classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE) != null && ejsContainer != null) {"
        + "      Integer ejbType = (Integer) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE);"
        + "      if (ejbType.intValue() == 2 || ejbType.intValue() == 3 || ejbType.intValue() == 4) {"
        + "        String componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_NAME);"
        + "        if (componentName == null) {"
        + "          componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.SHORT_CLASS_NAME);"
        + "        }"
        + "        if (componentName == null) {"
        + "          jrLogger.info(\"Component name for EJB was null\");" + "          return false;" + "        }"
        + "        ejbName = com.ibm.ws.metadata.MetaDataOrchestrator.sv_J2EENameFactory.create("
        + "modName.getApplication(), modName.getModule(), componentName);"
        + "        if (ejsContainer.homeOfHomes.getHomeRecord(ejbName) == null) {"
        + "          isNewBean = true;"
        + "          jrLogger.echo(\"Found new session EJB: \" + ejbName);"
        + "        }"
        + "      }"
        + "    }"

    + "  if (ejbName == null)" + "    return false;"

    + "    com.ibm.ws.metadata.ComponentDataObject cdo = mdo.__jrMDO.getComponentDataObject(ejbName.toString());"
        + "    if (cdo == null) {"
        + "       cdo = mdo.__jrMDO.getComponentDataObject(ejbName.getComponent());" + "     }"

    + "    if (mmd.ivModuleVersion >= 30) {"
        + "      boolean metadataComplete = mmd.ivMetadataComplete;"
        + "      if (!(metadataComplete)) {"
        + // we're not metadata complete?
        "        if (cdo == null) jrLogger.info(\"WARNING!!! cdo is NULL, there will be NPE!\");"
        + "        cdo.finishCDO();" + "      }" + "    }" +

    // create the BeanInitData from the CDO and add it to the module init data
    "    com.ibm.ws.metadata.ejb.BeanInitData bid = createBeanInitData(ejbName.getComponent(), mdo, cdo);"

        + "    "
        + (JavassistUtil.hasDeclaredMethod(cp, "com.ibm.ws.metadata.ejb.WASModuleInitData", "addBean") ? "mdo.addBean(bid);"
            : "mdo.ivBeans.add(bid);")

    + "    bid.ivJ2EEName = ((com.ibm.websphere.csi.J2EEName)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.J2EE_NAME));"
        + "    Integer cmpVersion = (Integer)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.CMP_VERSION);"
        + "    bid.ivCMPVersion = (cmpVersion == null ? 0 : cmpVersion.intValue());"
        + "    bid.ivEnterpriseBean = com.ibm.ws.metadata.ejb.WCCMMetaData.getEnterpriseBeanNamed(mdo.ivEJBJar, ejbName.getComponent());"
        + "    bid.ivType = ((Integer)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.EJB_TYPE)).intValue();"
        + "    bid.ivClassName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.CLASS_NAME));"
        + "    bid.ivRemoteHomeInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.REMOTE_HOME_INTERFACE));"
        + "    bid.ivRemoteInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.REMOTE_INTERFACE));"
        + "    bid.ivRemoteBusinessInterfaceNames = ((String[])cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.REMOTE_BUSINESS_INTERFACES));"
        + "    bid.ivLocalHomeInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.LOCAL_HOME_INTERFACE));"
        + "    bid.ivLocalInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.LOCAL_INTERFACE));"
        + "    bid.ivLocalBusinessInterfaceNames = ((String[])cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.LOCAL_BUSINESS_INTERFACES));"
        + "    Boolean localBean = (Boolean)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.LOCAL_BEAN);"
        + "    bid.ivLocalBean = ((localBean != null) && (localBean.booleanValue()));"
        + "    bid.ivMessageListenerInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.MESSAGE_LISTENER_INTERFACE));"
        + "    bid.ivWebServiceEndpointInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.WEBSERVICE_ENDPOINT_INTERFACE));"
        + "    bid.ivWebServiceEndpoint = (cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.WEBSERVICE_ENDPOINT) != null);"
        + "    bid.ivActivationConfigProperties = ((java.util.Properties)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.ACTIVATION_CONFIG_PROPERTIES));"
        + "    javax.ejb.TransactionManagementType txType = (javax.ejb.TransactionManagementType)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.EJB_TX_MANAGEMENT);"
        + "    bid.ivBeanManagedTransaction = (txType == javax.ejb.TransactionManagementType.BEAN);"
        + "    bid.ivFacadeConfiguration = ((com.ibm.ws.ejbcontainer.facade.EJBConfiguration)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.FACADE_EJB_CONFIG));"
        + "    Boolean startup = (Boolean)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.STARTUP);"
        + "    bid.ivStartup = ((startup != null) && (startup.booleanValue()));"
        + "    java.util.Set dependsOn = (java.util.Set)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.DEPENDS_ON);"
        + "    bid.ivDependsOn = dependsOn;"

    + "    if (!isNewBean) {"
        + "      com.ibm.ejs.container.BeanMetaData bmd = (com.ibm.ejs.container.BeanMetaData) mmd.ivBeanMetaDatas.get(bid.ivName);"
        + "      bmd.ivInitData = bid;"
        + "      bmd.homeInterfaceClassName = bid.ivRemoteHomeInterfaceName;"
        + "      bmd.localHomeInterfaceClassName = bid.ivLocalHomeInterfaceName;"
        + "      bmd.ivBusinessRemoteInterfaceClassNames = bid.ivRemoteBusinessInterfaceNames;"
        + "      bmd.ivBusinessLocalInterfaceClassNames = bid.ivLocalBusinessInterfaceNames;" + "      return false;" + "    }"

    + "    com.ibm.ejs.container.BeanMetaData bmd = createBeanMetaData(bid,mmd);"

    + "    if (mmd instanceof JrEJBModuleMetaData) {"
        + "      ((JrEJBModuleMetaData) mmd).jrIncrementEJBCount();"
        + "    } else {"
        + "      jrLogger.info(\"Module metadata is not instance of JrEJBModuleMetaData: \" + mmd.getClass().getName());"
        + "    }"

    + "    this.ivEJBMDOrchestrator.processEJBJarBindings(mdo, mmd);"

    + "    addHome(bmd);"

    + /* Bind to NamingService */
    "    NameSpaceBinder binder = this.createNameSpaceBinder(mmd);"
        + "    try {"
        + "      binder.beginBind();"
        + "      this.bindInterfaces(binder, bmd);"
        + "    }"
        + "    finally {"
        + "      binder.end();"
        + "    }"

    + "    jrLogger.info(\"Was Deployed new EJB: {}\", bmd.j2eeName);" + "  } catch (Exception e) {" +

    "    jrLogger.error(e);" + "    return false;" + "  } finally {" + "    if (unlockNeeded) {" + "      ivContextLock.unlock();" + "    }" + "  }" +

    "  return true;" + "}", ctClass));

    // jrAddEJBs expects each element of changedClasses to be a java.io.File holding class bytes; o
    // is used only in the log line. A failure on one file is logged and the loop moves on, the
    // stream is closed in finally, and the results are ORed, so the return is true if any file
    // added a new bean. For example, with three files where the first updates an existing bean,
    // the second cannot be opened and the third is new, the results are false, false and true,
    // giving true.
    ctClass.addMethod(CtNewMethod.make("public boolean jrAddEJBs(Object o, Set changedClasses, Object mdObj, Object ejsContainerObj) {"
        + "  boolean result = false;"
        + "  for (Iterator it = changedClasses.iterator(); it.hasNext(); ) {"
        + "    java.io.InputStream is = null;"
        + "    try {"
        + "      java.io.File f = (java.io.File) it.next();"
        + "      jrLogger.info(\"Add new ejb from {} in module {}\", f, MiscUtil.identityToString(o));" + ""
        + "      is = new java.io.FileInputStream(f);"
        + "      result |= jrAddEJB(is, mdObj, ejsContainerObj);"
        + "    } catch (Exception e) {"
        + "      jrLogger.error(e);"
        + "    } finally {"
        + "      if (is != null) try { is.close(); } catch (Exception e1) {}" + "    }" + "  }" + "  return result;" + "}", ctClass));

  }

  /**
   * The override is declared final and compiled into the processed class, so
   * super.createModuleMetaData reaches the inherited runtime version. The metadata is stored with
   * putMMD before it is returned to the caller.
   */
  private void instrumentCreateModuleMetadata(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // register each created module metadata in the MMD table
    ctClass
        .addMethod(CtMethod
            .make("public final com.ibm.ejs.csi.EJBModuleMetaDataImpl createModuleMetaData("
                + "com.ibm.ejs.csi.EJBApplicationMetaData ejbAMD, com.ibm.ws.metadata.ConfigReader[] readers, com.ibm.ws.metadata.MetaDataSources mds)"
                + " throws com.ibm.websphere.csi.CSIException {"
                + "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = super.createModuleMetaData(ejbAMD,readers,mds);"
                + "  putMMD(mmd.getJ2EEName(), mmd);"
                + "  jrLogger.info(\"INTO MMD TABLE HAS BEEN ADDED MODULE \"+mmd.getJ2EEName());"
                + "  return mmd;" + "}", ctClass));
  }

  /**
   * process produces different bytecode depending on whether WASModuleInitData is present, so that
   * flag is the cache key. For a given flag value, repeated runs can reuse the cached result.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(hasModuleInitData(cp));
  }

}
