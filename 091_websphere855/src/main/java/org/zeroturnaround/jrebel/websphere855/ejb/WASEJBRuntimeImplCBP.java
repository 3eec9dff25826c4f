/*
 * Extends the server's EJB runtime class with Javassist so that a session bean class found after
 * deployment can be added to a module that is already running. WASModuleInitData gains a __jrMDO
 * field, which createModuleInitData fills, and createModuleMetaData is overridden to record each
 * module's metadata in MMDTable under its J2EE name. jrAddEJB later reads both of these to build,
 * bind and home the new bean while holding the context lock. uninstall is overridden to remove the
 * table entry and notify JrEJBModuleMetaData instances before the inherited uninstall runs, and
 * unload calls inside initializeDeferredEJBImpl are removed. The processor checks for the expected
 * two-level superclass chain and throws an Error if it finds a different one.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Besides ctClass, process changes its two superclasses and WASModuleInitData through the same
 * pool; those fields and visibility changes must exist before the subclass methods that use them
 * are compiled.
 */
public class WASEJBRuntimeImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Lets the added snippets use Logger and LoggerFactory without qualification.
    cp.importPackage("org.zeroturnaround.javarebel");
    CtClass wasInitDataClass = cp.get("com.ibm.ws.metadata.ejb.WASModuleInitData");
    // Stays null until createModuleInitData fills it; jrAddEJB needs it to read a new bean class
    // and to find the bean's component data.
    wasInitDataClass.addField(CtField.make("public com.ibm.ws.metadata.ModuleDataObject __jrMDO = null;", wasInitDataClass));
    processCreateModuleInitData(ctClass);

    // The only logger used by the methods added below: createModuleMetaData, jrAddEJB and the
    // uninstall override.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere855-EJB\");", ctClass));

    // The field and visibility edits below are made on these superclass CtClasses, not on ctClass.
    CtClass sharedEJBRuntimeClass = ctClass.getSuperclass();
    CtClass abstractEJBRuntimeClass = sharedEJBRuntimeClass.getSuperclass();

    // The edits assume SharedEJBRuntimeImpl as the parent and AbstractEJBRuntime as the
    // grandparent; any other chain throws an Error instead of patching the wrong classes.
    if (!"com.ibm.ws.ejbcontainer.runtime.SharedEJBRuntimeImpl".equals(sharedEJBRuntimeClass.getName()))
      throw new Error("Changed hierarchy for WASEJBRuntimeImpl super=" + sharedEJBRuntimeClass.getName());

    if (!"com.ibm.ws.ejbcontainer.runtime.AbstractEJBRuntime".equals(abstractEJBRuntimeClass.getName()))
      throw new Error("Changed hierarchy for WASEJBRuntimeImpl super.super=" + abstractEJBRuntimeClass.getName());

    // Keyed by module J2EE name: createModuleMetaData adds an entry, the uninstall override
    // removes it, and jrAddEJB looks modules up here.
    abstractEJBRuntimeClass.addField(CtField.make("public java.util.HashMap MMDTable;", abstractEJBRuntimeClass));
    // open the lock to the subclass so the added jrAddEJB can use it
    sharedEJBRuntimeClass.getField("ivContextLock").setModifiers(Modifier.FINAL | Modifier.PROTECTED);
    // The interface name is taken from a class loaded by this processor's own loader, then
    // resolved in the pool.
    ctClass.addInterface(cp.get(loadClass("org.zeroturnaround.jrebel.websphere855.ejb.JrEjbRuntime").getName()));

    instrumentCreateModuleMetadata(ctClass);

    // jrAddEJB refers to MMDTable, ivContextLock and __jrMDO, so it is compiled after those fields
    // have been added or made visible.
    addJrAddEjbMethod(ctClass);

    // make uninstall overridable by the subclass
    abstractEJBRuntimeClass.getDeclaredMethod("uninstall").setModifiers(Modifier.PROTECTED);

    // The MMDTable entry is removed and jrOnUndeploy is called before super.uninstall runs. This
    // override compiles only because the line above has just made the parent method protected.
    final String m = "protected void uninstall(com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd, boolean unbindNow) throws com.ibm.ws.exception.RuntimeWarning {" +
                     "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = $1;" +
                     "  MMDTable.remove(mmd.getJ2EEName());" +
                     "  if (mmd instanceof org.zeroturnaround.jrebel.websphere855.ejb.JrEJBModuleMetaData) {" +
                     "       ((org.zeroturnaround.jrebel.websphere855.ejb.JrEJBModuleMetaData) mmd).jrOnUndeploy();" +
                     "  }" +
                     "  super.uninstall(mmd,unbindNow);" +
                     "}";
    ctClass.addMethod(CtMethod.make(m, ctClass));



    // drop the unload calls from initializeDeferredEJBImpl wherever it is declared in the hierarchy
    final String initializeDeferredEJBImplMethod = "initializeDeferredEJBImpl";
    // Walks from SharedEJBRuntimeImpl up to Object, so every class in the chain that declares
    // initializeDeferredEJBImpl has its unload calls removed, not only the first one found.
    CtClass cur = sharedEJBRuntimeClass;
    while (!"java.lang.Object".equals(cur.getName())) {
      CtMethod foundMethod = null;
      try {
        foundMethod = cur.getDeclaredMethod(initializeDeferredEJBImplMethod);
      } catch (NotFoundException ex) {
        // NotFoundException only means this class does not declare the method, so the walk moves
        // on to the superclass.
        cur = cur.getSuperclass();
        continue;
      }
      foundMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Matches by method name alone, so every unload call in the method is dropped, whatever
          // its receiver or arguments.
          if (m.getMethodName().equals("unload"))
            m.replace("");
        }
      });

      // The walk keeps going after instrumenting, so a declaration higher in the chain is handled
      // as well.
      cur = cur.getSuperclass();
    }
  }

  private void processCreateModuleInitData(CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("createModuleInitData");
    // $_ is the returned init data and $4 is the fourth argument, which must be assignable to
    // ModuleDataObject; storing it here is what later lets jrAddEJB reach it from the init data
    // alone.
    method.insertAfter("((com.ibm.ws.metadata.ejb.WASModuleInitData)$_).__jrMDO=$4;");
  }


  // Adds jrAddEJB, which deploys a newly found session bean class into its module
  private void addJrAddEjbMethod(CtClass ctClass) throws CannotCompileException {
    // The class is read through the server's AnnotationConfigReader, reaching its non-public
    // getClassAdapter and getCDO by reflection. Only EJB types 2, 3 and 4 go on, and only with a
    // component name (EJB_NAME, else SHORT_CLASS_NAME) and no existing home record; these checks
    // return false otherwise. A bean that passes is added to mdo.ivBeans, given bean metadata,
    // counted, bound and given a home. Past the checks the result is true; an exception is logged
    // and gives false. unlockNeeded is set only after lock() returns,
    // so a failed lock is never unlocked. The stream is closed on every path except a null mdo.
    final String m = "public boolean jrAddEJB(java.io.InputStream is, Object mdoObj, Object ejsContainerObj) {" +
                     "  com.ibm.ws.metadata.ejb.WASModuleInitData mdo = (com.ibm.ws.metadata.ejb.WASModuleInitData) mdoObj;" +
                     "  com.ibm.ejs.container.EJSContainer ejsContainer = (com.ibm.ejs.container.EJSContainer) ejsContainerObj;" +
                     "  if (mdo == null) {" +
                     "     jrLogger.log(\"ModuleInitData was null, can't add EJB without MDI\");" +
                     "    jrLogger.error(new RuntimeException(\"ModuleInitData was null, can't add EJB without MDI\"));" +
                     "    return false;" +
                     "  }" +

                     "  com.ibm.websphere.csi.J2EEName modName = mdo.ivJ2EEName;" +
                     "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) MMDTable.get(modName);" +

                     "  boolean unlockNeeded = false;" +
                     "  try {" +
                     "    ivContextLock.lock();" +
                     "    unlockNeeded = true;" +



                     "    com.ibm.ws.metadata.annotations.AnnotationConfigReader acr = new com.ibm.ws.metadata.annotations.AnnotationConfigReader();" +

                     "    org.objectweb.asm.ClassReader cr = new org.objectweb.asm.ClassReader(is);" +
                     "    org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(org.objectweb.asm.ClassWriter.COMPUTE_MAXS);" +
                     "    java.lang.reflect.Method getClassAdapter = acr.getClass().getDeclaredMethod(\"getClassAdapter\", new Class[] { " +
                     "      org.objectweb.asm.ClassWriter.class, " +
                     "      com.ibm.ws.metadata.annotations.AnnotationConfigReader.class, " +
                     "      com.ibm.ws.metadata.ModuleDataObject.class " +
                     "    });" +
                     "    getClassAdapter.setAccessible(true);" +
                     "    com.ibm.ws.metadata.annotations.ASMClassAdapter classAdapter = (com.ibm.ws.metadata.annotations.ASMClassAdapter) getClassAdapter.invoke(acr, new Object[] {cw, acr, mdo.__jrMDO});" +
                     "    cr.accept(classAdapter, org.objectweb.asm.ClassReader.SKIP_DEBUG);" +
                     "    java.lang.reflect.Method getCDO = classAdapter.getClass().getDeclaredMethod(\"getCDO\", new Class[0]);" +
                     "    getCDO.setAccessible(true);" +
                     "    com.ibm.ws.metadata.ClassDataObject classDataObject = (com.ibm.ws.metadata.ClassDataObject) getCDO.invoke(classAdapter, new Object[0]);" +

                     "    com.ibm.websphere.csi.J2EEName ejbName = null;" +
                     "    boolean isNewBean = false;" +
                     "    if (classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE) != null && ejsContainer != null) {" +
                     "      Integer ejbType = (Integer) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE);" +
                     "      if (ejbType.intValue() == 2 || ejbType.intValue() == 3 || ejbType.intValue() == 4) {" +
                     "        String componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_NAME);" +
                     "        if (componentName == null)" +
                     "          componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.SHORT_CLASS_NAME);" +

                     "        if (componentName == null) {" +
                     "          jrLogger.log(\"Component name for EJB was null\");" +
                     "          return false;" +
                     "        }" +

                     "        ejbName = com.ibm.ws.metadata.MetaDataOrchestrator.sv_J2EENameFactory.create(modName.getApplication(), modName.getModule(), componentName);" +

                     "        if (ejsContainer.homeOfHomes.getHomeRecord(ejbName) != null)" +
                     "          return false;" +

                     "        isNewBean = true;" +
                     "        jrLogger.echo(\"Found new session EJB: \" + ejbName);" +
                     "      }" +
                     "    }" +
                     "    if (!isNewBean) return false;" +

                     "    com.ibm.ws.metadata.ComponentDataObject cdo = mdo.__jrMDO.getComponentDataObject(ejbName.toString());" +
                     "    if (cdo == null)" +
                     "       cdo = mdo.__jrMDO.getComponentDataObject(ejbName.getComponent());" +
                     "    if (mmd.ivModuleVersion >= 30) {" +
                     "      boolean metadataComplete = mmd.ivMetadataComplete;" +
                     "      if (!(metadataComplete)) {" +
                     "        if (cdo == null) jrLogger.log(\"WARNING!!! cdo is NULL, there will be NPE!\");" +
                     "        cdo.finishCDO();" +
                     "      }" +
                     "    }" +

                     "    com.ibm.ws.metadata.ejb.BeanInitData bid = createBeanInitData(ejbName.getComponent(), mdo, cdo);" +

                     "    mdo.ivBeans.add(bid);" +
                     "    bid.ivJ2EEName = ((com.ibm.websphere.csi.J2EEName)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.J2EE_NAME));" +
                     "    Integer cmpVersion = (Integer)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.CMP_VERSION);" +
                     "    bid.ivCMPVersion = (cmpVersion == null ? 0 : cmpVersion.intValue());" +
                     "    bid.ivEnterpriseBean = com.ibm.ws.metadata.ejb.WCCMMetaData.getEnterpriseBeanNamed(mdo.ivEJBJar, ejbName.getComponent());" +
                     "    bid.ivType = ((Integer)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.EJB_TYPE)).intValue();" +
                     "    bid.ivClassName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.CLASS_NAME));" +
                     "    bid.ivRemoteHomeInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.REMOTE_HOME_INTERFACE));" +
                     "    bid.ivRemoteInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.REMOTE_INTERFACE));" +
                     "    bid.ivRemoteBusinessInterfaceNames = ((String[])cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.REMOTE_BUSINESS_INTERFACES));" +
                     "    bid.ivLocalHomeInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.LOCAL_HOME_INTERFACE));" +
                     "    bid.ivLocalInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.LOCAL_INTERFACE));" +
                     "    bid.ivLocalBusinessInterfaceNames = ((String[])cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.LOCAL_BUSINESS_INTERFACES));" +
                     "    Boolean localBean = (Boolean)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.LOCAL_BEAN);" +
                     "    bid.ivLocalBean = ((localBean != null) && (localBean.booleanValue()));" +
                     "    bid.ivMessageListenerInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.MESSAGE_LISTENER_INTERFACE));" +
                     "    bid.ivWebServiceEndpointInterfaceName = ((String)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.WEBSERVICE_ENDPOINT_INTERFACE));" +
                     "    bid.ivWebServiceEndpoint = (cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.WEBSERVICE_ENDPOINT) != null);" +
                     "    bid.ivActivationConfigProperties = ((java.util.Properties)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.ACTIVATION_CONFIG_PROPERTIES));" +
                     "    javax.ejb.TransactionManagementType txType = (javax.ejb.TransactionManagementType)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.EJB_TX_MANAGEMENT);" +
                     "    bid.ivBeanManagedTransaction = (txType == javax.ejb.TransactionManagementType.BEAN);" +

                     "    bid.ivFacadeConfiguration = ((com.ibm.ws.ejbcontainer.facade.EJBConfiguration)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.FACADE_EJB_CONFIG));" +
                     "    Boolean startup = (Boolean)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.STARTUP);" +
                     "    bid.ivStartup = ((startup != null) && (startup.booleanValue()));" +
                     "    java.util.Set dependsOn = (java.util.Set)cdo.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.DEPENDS_ON);" +
                     "    bid.ivDependsOn = dependsOn;" +
                     "    com.ibm.ejs.container.BeanMetaData bmd = createBeanMetaData(bid,mmd);" +

                     "    if (mmd instanceof org.zeroturnaround.jrebel.websphere855.ejb.JrEJBModuleMetaData) {" +
                     "      ((org.zeroturnaround.jrebel.websphere855.ejb.JrEJBModuleMetaData) mmd).jrIncrementEJBCount();" +
                     "    } else {" +
                     "      jrLogger.log(\"Module metadata is not instance of org.zeroturnaround.jrebel.websphere855.ejb.JrEJBModuleMetaData: \" +" +
                     "          mmd.getClass().getName());" +
                     "    }" +
                     "    this.ivEJBMDOrchestrator.processEJBJarBindings(mdo, mmd);" +
                     "    addHome(bmd);" +
                     "    jrLogger.echo(\"Deployed new EJB: \" + bmd.j2eeName);" +
                     "  } catch (Exception e) {" +
                     "    jrLogger.error(e);" +
                     "    return false;" +
                     "  } finally {" +
                     "    if (unlockNeeded)" +
                     "      ivContextLock.unlock();" +
                     "    try {" +
                     "      is.close();" +
                     "    } catch (Exception e) {" +
                     "    }" +
                     "  }" +
                     "  return true;" +
                     "}";
    // mmd is found in MMDTable under mdo.ivJ2EEName, so createModuleMetaData must already have run
    // for that module. Component data is looked up first by the full J2EE name string and then by
    // the bare component name. For module versions of 30 or above that are not metadata-complete,
    // it is finished before the BeanInitData is filled. Absent Boolean entries become false and an
    // absent CMP version becomes 0. The context lock stays held through binding and addHome.
    ctClass.addMethod(CtNewMethod.make(m, ctClass));
  }

  /**
   * The override is final and delegates to the inherited createModuleMetaData. It then puts the
   * result into MMDTable, so a module with the same J2EE name replaces the earlier entry, and each
   * addition is logged at info level.
   */
  private void instrumentCreateModuleMetadata(CtClass ctClass) throws CannotCompileException, NotFoundException {
    final String code = "public final com.ibm.ejs.csi.EJBModuleMetaDataImpl createModuleMetaData" +
                        "(com.ibm.ejs.csi.EJBApplicationMetaData ejbAMD, com.ibm.ws.metadata.ConfigReader[] readers, com.ibm.ws.metadata.MetaDataSources mds)" +
                        " throws com.ibm.websphere.csi.CSIException{" +
                        "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = super.createModuleMetaData(ejbAMD,readers,mds);" +
                        "  MMDTable.put(mmd.getJ2EEName(), mmd); " +
                        "jrLogger.info(\"INTO MMD TABLE HAS BEEN ADDED MODULE \"+mmd.getJ2EEName()); " +
                        "return mmd;" +
                        "}";
    ctClass.addMethod(CtMethod.make(code, ctClass));
  }

  // Loads a class by name, reporting a missing class as NoClassDefFoundError
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // As in the helper processor, a missing class becomes an Error with the lookup failure as
      // its cause, so process does not have to declare ClassNotFoundException.
      NoClassDefFoundError er = new NoClassDefFoundError();
      er.initCause(e);
      throw er;
    }
  }

}
