/*
 * Rewrites the server's EJB container class with Javassist so that bean metadata can be
 * reconfigured, and new EJB classes picked up, while an application runs. process is the entry
 * point. It imports packages so the injected source can use short names, adds a runtime logger
 * field and an interface, and hooks the constructors and the module start method. It then calls
 * helpers that add private methods such as jrIsStarted, getEjbRuntime and containsBeans before
 * adding the methods that call them. Which source variant is injected depends on which fields,
 * methods and classes the pool reports. getCachingPolicy returns flags built from many of those
 * same probes.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;
import org.zeroturnaround.jrebel.websphere.servlet.wlp.RebelContainer;

public class EJBContainerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Used only while the class is being rewritten; code running inside the container logs through
   * the injected jrLogger field instead.
   */
  private static final Logger log = LoggerFactory.getLogger("WebSphere");

    /**
     * The order of steps matters because Javassist compiles each source string when it is made,
     * and any method or field it names must already exist on ctClass. So jrIsStarted, the runtime
     * accessors and getChangedEjbClasses are added before the bodies that call them.
     */
    public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // These imports affect only how the injected source strings are compiled. They let those
    // strings name types such as RebelApplication, MiscUtil, Set, Collections or DeployedModule
    // without their packages.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ejs.csi");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.wsspi.injectionengine");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.util");

    // Added first because almost every injected body below logs through jrLogger.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // Makes instances of the rewritten container castable to JrEJBContainer.
    ctClass.addInterface(cp.get(JrEJBContainer.class.getName()));

    // inject setEJBContainer
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // callsSuper is false for constructors that delegate with this(...), so the registration
      // runs once per instance even when constructors chain. insertAfter places it at normal exit,
      // and $0 is the new instance.
      if (constructor.callsSuper()) {
        constructor.insertAfter(EJBReloader.class.getName() + ".setEJBContainer($0);");
      }
    }

    // Runs before any other instrumentation; it returns without changes when the class has no
    // createNestedModuleMetaData or the metadata class lacks both probed fields.
    alwaysRegisterMMD(cp, ctClass);

    if (JavassistUtil.hasDeclaredMethod(ctClass, "initializeDeferredEJB")) {
      CtMethod initMethod = ctClass.getDeclaredMethod("initializeDeferredEJB");
      initMethod.instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          // Replacing a field write with an empty statement drops the assignment, so wccm keeps
          // whatever value it already held.
          if ("wccm".equals(f.getFieldName()) && f.isWriter()) {
            f.replace("");
          }
        }

        public void edit(MethodCall m) throws CannotCompileException {
          // Each FastHashtable.remove call becomes a null result, so the entry stays in the table
          // while code that reads the return value still sees a value.
          if ("com.ibm.ejs.util.FastHashtable".equals(m.getClassName()) && "remove".equals(m.getMethodName())) {
            m.replace("$_ = null;");
          }
        }
      });
    }
    // The same two rewrites as above are applied to startModule, when the class declares it.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "startModule")) {
      CtMethod initMethod = ctClass.getDeclaredMethod("startModule");
      initMethod.instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          if ("wccm".equals(f.getFieldName()) && f.isWriter()) {
            f.replace("");
          }
        }

        public void edit(MethodCall m) throws CannotCompileException {
          if ("com.ibm.ejs.util.FastHashtable".equals(m.getClassName()) && "remove".equals(m.getMethodName())) {
            m.replace("$_ = null;");
          }
        }
      });
    }

    // Runs after the startModule rewrite above, so its getMetaData hooks are added to the already
    // edited body.
    storeEjbModules(cp, ctClass);

    // jrIsStarted guards doReconfigure and jrScanForNewEJBsOnInstance. A container without a
    // String getState() is treated as always started.
    if (JavassistUtil.hasMethod(ctClass, "getState", "()Ljava/lang/String;")) {
      ctClass.addMethod(CtMethod.make("private boolean jrIsStarted() {  return \"STARTED\".equals(getState());}", ctClass));
    } else {
      ctClass.addMethod(CtMethod.make("private boolean jrIsStarted() {  return true;}", ctClass));
    }

    // Two accessors to the same runtime object. getJrEjbRuntime casts it to JrEjbRuntime for the
    // added jr calls, while getEjbRuntime keeps the runtime's own type so doReconfigure can call
    // finishBMDInit on it.
    if (JavassistUtil.hasDeclaredField(ctClass, "ivEJBRuntime")) {
      CtField f = ctClass.getDeclaredField("ivEJBRuntime");
      ctClass.addMethod(CtMethod.make("private " + JrEjbRuntime.class.getName() + " getJrEjbRuntime() {" +
              "  return (" + JrEjbRuntime.class.getName() + ") ivEJBRuntime;" +
              "}", ctClass));
      ctClass.addMethod(CtMethod.make("private " + f.getType().getName() + " getEjbRuntime() {" +
              "  return ivEJBRuntime;" +
              "}", ctClass));
    } else if (JavassistUtil.hasDeclaredField(ctClass, "runtimeSR")) {
      // In this layout the runtime is looked up through the runtimeSR service reference on every
      // call, not read from a field.
      ctClass.addMethod(CtMethod.make("private " + JrEjbRuntime.class.getName() + " getJrEjbRuntime() {" +
              "  return (" + JrEjbRuntime.class.getName() + ") this.runtimeSR.getServiceWithException();" +
              "}", ctClass));
      ctClass.addMethod(CtMethod.make("private com.ibm.ws.ejbcontainer.osgi.internal.EJBRuntimeImpl getEjbRuntime() {" +
              "  return (com.ibm.ws.ejbcontainer.osgi.internal.EJBRuntimeImpl) this.runtimeSR.getServiceWithException();" +
              "}", ctClass));
    }

    if (WebspherePlugin.Feature_AddEjb) {
      processAddEjb(cp, ctClass);
    } else {
      // A stub that always returns false is still added, so jrScanForNewEJBsOnInstance exists
      // whether or not the feature is on.
      ctClass.addMethod(CtMethod.make("public boolean jrScanForNewEJBsOnInstance(Object o) {" +
              "  return false;}", ctClass));
    }

    processReconfigureEjb(cp, ctClass);

    // Both overloads of createWebServiceEndpointManager are fetched by signature.
    // getDeclaredMethod throws NotFoundException when either is absent, which ends process with
    // that exception.
    if (!WebsphereUtil.hasByteCodeMetaData(cp)) {
      CtMethod methodWithMethodArray = ctClass.getDeclaredMethod(
              "createWebServiceEndpointManager", new CtClass[] {
              cp.getCtClass("com.ibm.websphere.csi.J2EEName"),
              cp.getCtClass("java.lang.reflect.Method[]")
      });
      CtMethod methodWithClass = ctClass.getDeclaredMethod(
              "createWebServiceEndpointManager", new CtClass[] {
              cp.getCtClass("com.ibm.websphere.csi.J2EEName"),
              cp.getCtClass("java.lang.Class")
      });

      patchRefreshWsMeta(methodWithMethodArray);
      patchRefreshWsMeta(methodWithClass);
    }

    // In populateEJBInWARReferenceContext, the context returned by each getCommonReferenceContext
    // call receives the method's local mmd when it is a JrReferenceContextImpl. Naming a local
    // from injected source needs the method's local variable table.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "createEJBInWARModuleMetaData")) {
      CtMethod method = ctClass.getDeclaredMethod("populateEJBInWARReferenceContext");
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getCommonReferenceContext".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" +
                    "if ($_ instanceof " + JrReferenceContextImpl.class.getName() + ") {" +
                    "  ((" + JrReferenceContextImpl.class.getName() + ") $_).addEJBModuleMetaDataImpl(mmd);" +
                    "}");
          }
        }
      });
    }

  }

    /**
     * The start method is startModule if declared, otherwise install; with neither, nothing is
     * changed. addLocalVariable must come before insertBefore so that app is in scope both at
     * entry and in every replaced call. For example, startModule(dm) sets app from dm's deployed
     * application, and each later getMetaData() result in the body, on any receiver, is passed to
     * app's reloader.
     */
    public void storeEjbModules(ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
        final CtMethod start;
        if (JavassistUtil.hasDeclaredMethod(ctClass, "startModule")) {
            start = ctClass.getDeclaredMethod("startModule");
        } else if (JavassistUtil.hasDeclaredMethod(ctClass, "install")) {
            start = ctClass.getDeclaredMethod("install");
        } else {
            return;
        }

        start.addLocalVariable("app", cp.get(RebelApplication.class.getName()));
        start.insertBefore("app = (RebelApplication) $1.getDeployedApplication();");
        start.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("getMetaData".equals(m.getMethodName())) {
                    m.replace("$_ = $proceed($$);" +
                            "app.getReloader().registerEjbModule($_);");
                }
            }
        });
    }



  /**
   * containsBeans and addModuleToReferenceContext must both be added before
   * createNestedModuleMetaData is instrumented, because the replacement code calls them. Without
   * either probed metadata field, neither is added and the method is left untouched.
   */
  private void alwaysRegisterMMD(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "createNestedModuleMetaData")) return;
    CtClass ejbMMD = cp.get("com.ibm.ejs.csi.EJBModuleMetaDataImpl");
    if (JavassistUtil.hasDeclaredField(ejbMMD, "ivInitData")) {

      ctClass.addMethod(CtMethod.make("private static boolean containsBeans(EJBModuleMetaDataImpl ejbMMD) {" +
              "  return ejbMMD.ivInitData.ivBeans.size() > 0;" +
              "}", ctClass));
    }
    else if (JavassistUtil.hasDeclaredField(ejbMMD, "ivMDO")) {
      // In this layout an absent collection of component data objects counts the same as an empty
      // one, so the module is treated as having no beans.
      ctClass.addMethod(CtMethod.make("private static boolean containsBeans(EJBModuleMetaDataImpl ejbMMD) {" +
              "  java.util.Collection comps = ejbMMD.ivMDO.getAllComponentDataObjects();" +
              "  return comps != null && comps.size() > 0;" +
              "}"
              , ctClass));


    } else {
      return;
    }

    // When CompNameSpaceConfigImpl exists, the variant uses it and also gives it an empty resolved
    // resource reference list and an empty bindings map. The other variant builds a plain
    // ComponentNameSpaceConfiguration without them.
    if (cp.getOrNull("com.ibm.ws.util.CompNameSpaceConfigImpl") != null) {
      cp.importPackage("com.ibm.ws.util");
      ctClass.addMethod(CtMethod.make(
              "private void addModuleToReferenceContext(ReferenceContext ctx, EJBModuleMetaDataImpl ejbMMD, DeployedModule dobj) {" +
                      "  CompNameSpaceConfigImpl nsc = new CompNameSpaceConfigImpl(ejbMMD.ivName, ejbMMD.ivJ2EEName);" +
                      "  nsc.setResolvedResourceRefList(new com.ibm.ejs.csi.BasicResRefListImpl());" +
                      "  nsc.setResourceRefBindings(new java.util.HashMap());" +
                      "  nsc.setOwningFlow(ComponentNameSpaceConfiguration.ReferenceFlowKind.EJB);" +
                      "  nsc.setClassLoader(dobj.getClassLoader());" +
                      "  nsc.setModuleMetaData(ejbMMD);" +
                      "  ctx.add(nsc);" +
                      "}", ctClass));
    } else {
      ctClass.addMethod(CtMethod.make(
              "private void addModuleToReferenceContext(ReferenceContext ctx, EJBModuleMetaDataImpl ejbMMD, DeployedModule dobj) {" +
                      "  ComponentNameSpaceConfiguration nsc = new ComponentNameSpaceConfiguration(ejbMMD.ivName, ejbMMD.ivJ2EEName);" +
                      "  nsc.setOwningFlow(ComponentNameSpaceConfiguration.ReferenceFlowKind.EJB);" +
                      "  nsc.setClassLoader(dobj.getClassLoader());" +
                      "  nsc.setModuleMetaData(ejbMMD);" +
                      "  ctx.add(nsc);" +
                      "}", ctClass));
    }

    // The replacements name ejbMMD and dobj, which must be local variables of
    // createNestedModuleMetaData.
    ctClass.getDeclaredMethod("createNestedModuleMetaData").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // A module whose metadata holds no beans still gets a name space configuration added to
        // the common reference context returned here.
        if ("getCommonReferenceContext".equals(methodName)) {
          m.replace("$_ = $proceed($$);" +
                  "if (!containsBeans(ejbMMD)) {" +
                  "  addModuleToReferenceContext($_, ejbMMD, dobj);" +
                  "}");
        }
        if ("getAllComponentDataObjects".equals(methodName)) {
          // will cause Collections.EMPTY_LIST to be returned instead of null in last method call
          m.replace("$_ = $proceed($$);" +
                  "if ($_ == null) {" +
                  "  $_ = java.util.Collections.EMPTY_LIST;" +
                  "}");
        }
      }
    });

  }

  /**
   * $1 is the J2EEName that both overloads take first. Any exception from the refresh is logged
   * and swallowed, so the original method body still runs.
   */
  private void patchRefreshWsMeta(CtMethod method) throws CannotCompileException {
    method.insertBefore("try{" +
            "   getJrEjbRuntime().jrRefreshtWsMetadata($1);" +
            "} catch (Exception e){" +
            "  jrLogger.error(\"can't refresh WS metadata \", e);" +
            "}");
  }


  /**
   * finishBMDInit is made public on the pool's AbstractEJBRuntime so that doReconfigure, compiled
   * into another class, can call it through getEjbRuntime.
   */
  private void processReconfigureEjb(ClassPool cp, CtClass ctClass) throws Exception {
    CtClass ejbRuntime = cp.get("com.ibm.ws.ejbcontainer.runtime.AbstractEJBRuntime");
    ejbRuntime.getDeclaredMethod("finishBMDInit").setModifiers(Modifier.PUBLIC);

    // doReconfigure is assembled piece by piece. Each guard that returns early is appended before
    // the reinitialisation block, so a module that is not started skips all of it.
    String m = "private void doReconfigure(com.ibm.ejs.container.BeanMetaData bmd) {" +
            "  jrLogger.debug(\"Reconfigure:  \" + MiscUtil.identityToString(bmd) + \" ? \" + MiscUtil.identityToString(bmd.ivReferenceContext)); " +
            "  if (!jrIsStarted()) return;" +
            "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();";
    // The module version guard is left out for containers that use runtimeSR. In the other layouts
    // a module whose ivModuleVersion is, for example, 21 returns at once.
    if (!JavassistUtil.hasDeclaredField(ctClass, "runtimeSR")) {
      m += "  if (mmd.ivModuleVersion < 30) {" + // it's EJB3.0 here
              "    return;" +
              "  }";
    }

    // The state check reads ivDeployedModule directly when EJBModuleMetaDataImpl declares it.
    // Otherwise, when the WAS subclass exists, it checks only metadata of that subclass, and with
    // neither no state check is added.
    if (JavassistUtil.hasDeclaredField(cp.get("com.ibm.ejs.csi.EJBModuleMetaDataImpl"), "ivDeployedModule")) {
      m += "if (!\"STARTED\".equals(mmd.ivDeployedModule.getState())) " +
              " return;";
    } else if (cp.getOrNull("com.ibm.ejs.csi.WASEJBModuleMetaDataImpl") != null) {
      m += "if (mmd instanceof com.ibm.ejs.csi.WASEJBModuleMetaDataImpl && !\"STARTED\".equals(((com.ibm.ejs.csi.WASEJBModuleMetaDataImpl)mmd).ivDeployedModule.getState())) " +
              " return;";
    }

    // Only fully initialized bean metadata is re-run through finishBMDInit, after its web service
    // endpoint flag is reset.
    m += "  if (bmd.fullyInitialized) {";
    m += "    bmd.ivWebServiceEndpointCreated = false;" +
            "    if (jrLogger.isEnabled())" +
            "      jrLogger.info(\"Reconfigure: Removing reference context from \" + MiscUtil.identityToString(bmd)); ";
    m +=
            "    getEjbRuntime().finishBMDInit(bmd);" +
                    "    if (jrLogger.isEnabled())" +
                    "      jrLogger.info(\"Reconfigure: Reference context restored for \" + MiscUtil.identityToString(bmd) + \" ? \" + MiscUtil.identityToString(bmd.ivReferenceContext)); ";
    // When the container has a containerObj field, initialization collaborators are re-run through
    // it if it is a JrInitializationCollaboratorHelper. The runtime gets the same check next.
    if (JavassistUtil.hasDeclaredField(ctClass, "containerObj")) {
      m +=
              "    if (containerObj instanceof " + JrInitializationCollaboratorHelper.class.getName() + ") {" +
                      "      ((" + JrInitializationCollaboratorHelper.class.getName() + ") this.containerObj).jrReruntInitializationCollaborators(bmd);" +
                      "    }";
    }
    // jrUpdateHome sits outside the fullyInitialized block, so it runs for every bean that passes
    // the earlier guards.
    m +=
            "    if (getJrEjbRuntime() instanceof " + JrInitializationCollaboratorHelper.class.getName() + ") {" +
                    "      ((" + JrInitializationCollaboratorHelper.class.getName() + ") getJrEjbRuntime()).jrReruntInitializationCollaborators(bmd);" +
                    "    }" +
                    "  }" +

                    "  getJrEjbRuntime().jrUpdateHome(bmd);" +
                    "}";
    ctClass.addMethod(CtNewMethod.make(m, ctClass));

    // The public entry point takes Object, so a caller can pass bean metadata without compiling
    // against BeanMetaData.
    ctClass.addMethod(CtMethod.make("public void jrReconfigureEJB(Object bmd) {" +
            "  doReconfigure((com.ibm.ejs.container.BeanMetaData) bmd);" +
            "}" +
            "", ctClass));
  }

  private void processAddEjb(ClassPool cp, CtClass ctClass) throws Exception {

    // Adds the static getChangedEjbClasses helper first, since jrAddEJBs below calls it.
    getChangedEjbClasses(ctClass);
    String jrEjbRuntimeClassName = JrEjbRuntime.class.getName();
    // The literal "null" or the field name is spliced into the jrAddEJBs source as its last
    // argument.
    String containerField = "null";
    if (JavassistUtil.hasDeclaredField(ctClass, "containerObj")) {
      containerField = "containerObj";
    }

    // Returns false after logging when the runtime is not a JrEjbRuntime. Otherwise it returns
    // whatever the runtime's jrAddEJBs reports for the changed classes.
    ctClass.addMethod(CtNewMethod.make("private boolean jrAddEJBs(Object o, Object mdoObj) {" +
            "  Object rt = getEjbRuntime();" +
            "  if (rt instanceof " + jrEjbRuntimeClassName + ") {" +
            "    return ((" + jrEjbRuntimeClassName + ") rt).jrAddEJBs(o, getChangedEjbClasses(mdoObj), mdoObj, " + containerField + ");" +
            "  } else {" +
            "    jrLogger.log(\"EJB runtime is not instance of " + jrEjbRuntimeClassName + ": \" + rt.getClass().getName());" +
            "  }" +
            "  return false;" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("private void jrClearEjbClassCache(Object mdoObj) {" +
            "  if (getEjbRuntime() instanceof " + JrEjbRuntime.class.getName() + ") {" +
            "    ((" + JrEjbRuntime.class.getName() + ") getEjbRuntime()).jrClearEjbClassCache(mdoObj);" +
            "  }" +
            "}", ctClass));

    // Picks the source expression that yields the module data object from mmd. With runtimeSR or
    // the WAS subclass it is mmd.ivInitData, with an MDOTable field it is looked up by mmd's J2EE
    // name, and otherwise it is mmd.ivMDO.
    boolean hasRuntimeSR = JavassistUtil.hasDeclaredField(ctClass, "runtimeSR");
    String mdoObj;
    if (hasRuntimeSR || cp.getOrNull("com.ibm.ejs.csi.WASEJBModuleMetaDataImpl") != null) {
      mdoObj = "mmd.ivInitData";
    } else if (JavassistUtil.hasDeclaredField(ctClass, "MDOTable")) {
      mdoObj = "MDOTable.get(mmd.getJ2EEName())";
    } else {
      mdoObj = "mmd.ivMDO";
    }

    // Stays empty when EJBModuleMetaDataImpl has no ivStopping field, so the stopping check is
    // then absent from the generated method.
    String rejectStopped = "";
    CtClass emmd = cp.getOrNull("com.ibm.ejs.csi.EJBModuleMetaDataImpl");
    if (emmd != null && JavassistUtil.hasDeclaredField(emmd, "ivStopping")) {
      rejectStopped = "  if (mmd.ivStopping)" +
              "     return false;";
    }

    // Returns false without scanning when the container is not started, the argument is not module
    // metadata, the version is below 30, the module is stopping or no module data object is found.
    // Otherwise it clears the EJB class cache for that object before adding EJBs.
    String m = "public boolean jrScanForNewEJBsOnInstance(Object o) {" +
            "  if (!jrIsStarted())" +
            "    return false;" +
            "  if (!(o instanceof com.ibm.ejs.csi.EJBModuleMetaDataImpl))" +
            "    return false;" +
            "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) o;" +
            "  if (mmd.ivModuleVersion < 30) " +// it's EJB3.0 here
            "     return false;" +
            rejectStopped +
            "  Object mdObj = " + mdoObj + "; " +
            "   if (mdObj == null) {" +
            "    jrLogger.error(new IllegalArgumentException(\"can't scan EJBs without target\"));" +
            "    return false;" +
            "   }" +
            "  jrClearEjbClassCache(mdObj);" +
            "  return jrAddEJBs(o, mdObj);" +
            "}";
    ctClass.addMethod(CtNewMethod.make(m, ctClass));


    // clean up MMD registry after uninstall:
    try {
      // Before uninstall runs, the module's metadata is removed from the registry by J2EE name and
      // told of the undeploy when it is a JrEJBModuleMetaData. A class without uninstall is only
      // logged, and the rest of processing goes on.
      CtMethod uninstall = ctClass.getDeclaredMethod("uninstall");

      uninstall.insertBefore("com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) $1.getMetaData();" +
              "removeMMD(mmd.getJ2EEName());" +
              "if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) {" +
              "  ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrOnUndeploy();" +
              "}");
    } catch (NotFoundException e) {
      log.log("Method 'uninstall' not found, looks like it's WAS 8: " + e.getMessage());
    }
  }

  /**
   * Both variants return a Set of changed EJB classes for a module data object. The runtimeSR
   * variant returns an empty set when no application or change watcher is found and otherwise asks
   * the watcher about the container's URLs. The other variant finds the deployed module and asks
   * the watcher about the module archive's runtime class path.
   */
  private void getChangedEjbClasses(CtClass ctClass) throws CannotCompileException {
    if (JavassistUtil.hasDeclaredField(ctClass, "runtimeSR")) {
      ctClass.addMethod(CtNewMethod.make("private static Set getChangedEjbClasses(Object mdObj) {" +
              "  " + JrModuleInitDataImpl.class.getName() + " jmid = (" + JrModuleInitDataImpl.class.getName() + ") mdObj;" +
              RebelContainer.class.getName() + " container = (" + RebelContainer.class.getName() + ") jmid.getJrRootContainer();" +
              "  RebelApplication app = ((" + RebelApplicationHolder.class.getName() + ") mdObj).getRebelApplication();" +
              "  if (app == null) {" +
              "    jrLogger.info(\"getChangedEjbClasses returning empty set because no app found from: \" + mdObj);" +
              "    return Collections.EMPTY_SET;" +
              "  }" +
              "  if (app.getChangeWatcher() == null) {" +
              "    jrLogger.info(\"getChangedEjbClasses returning empty set because no watcher found from: \" + mdObj);" +
              "    return Collections.EMPTY_SET;" +
              "  }" +
              "  return app.getChangeWatcher().getEjbChanges(container.getURLs());" +
              "}", ctClass));
    } else { // add static method getChangedEjbClasses
      ctClass.addMethod(CtNewMethod.make("private static Set getChangedEjbClasses(Object mdObj) {" +
              "  DeployedModule module = (DeployedModule) org.zeroturnaround.jrebel.websphere.WebsphereUtil.getModule(mdObj);" +
              "  WasChangeWatcher wcw = ((RebelApplication) module.getDeployedApplication()).getChangeWatcher();" +
              "  Object archive = module.getModuleRef().getModuleFile();" +
              "  String[] paths = ((org.eclipse.jst.j2ee.commonarchivecore.internal.impl.ArchiveImpl) archive).getRuntimeClassPath();" +
              "  return wcw.getEjbChanges(paths);" +
              "}", ctClass));
    }
  }

    /**
     * Each flag records one probe that process or its helpers branch on. Both lookups below read
     * the same class, so the two metadata pairs test one class.
     */
    @Override
    protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
  	  CtClass ejbMMD = cp.getOrNull("com.ibm.ejs.csi.EJBModuleMetaDataImpl");
  	  CtClass emmd = cp.getOrNull("com.ibm.ejs.csi.EJBModuleMetaDataImpl");

  	  return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(new boolean[] {
        WebspherePlugin.Feature_AddEjb,
        WebsphereUtil.hasByteCodeMetaData(cp),

        ejbMMD != null && JavassistUtil.hasDeclaredField(ejbMMD, "ivInitData"),
        ejbMMD != null && JavassistUtil.hasDeclaredField(ejbMMD, "ivMDO"),

        emmd != null && JavassistUtil.hasDeclaredField(emmd, "ivDeployedModule"),
        emmd != null && JavassistUtil.hasDeclaredField(emmd, "ivStopping"),

        cp.getOrNull("com.ibm.ws.util.CompNameSpaceConfigImpl") != null,

        cp.getOrNull("com.ibm.ejs.csi.WASEJBModuleMetaDataImpl") != null
    });
    }
}
