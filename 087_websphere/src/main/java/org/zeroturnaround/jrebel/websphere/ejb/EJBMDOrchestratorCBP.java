/*
 * Rewrites WebSphere's EJB metadata orchestrator class with Javassist as it loads, so that a
 * bean's method, timer, web service and interceptor metadata can be rebuilt after its classes
 * reload. process imports server packages into the pool and adds a logger, helper methods and two
 * interfaces. It also patches existing methods: the orchestrator registers itself with
 * EJBReloader, deployment data normally dropped after initialization is kept, and the first init
 * pass for each bean after a reload runs jrReProcessMethodMetadata. Which code is generated
 * depends on ClassPool probes for server-specific classes and methods, and getCachingPolicy keys
 * cached bytecode on five of those probes.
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
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class EJBMDOrchestratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as BeanMetaData, Map, Method
    // and InjectionTarget; Javassist resolves those names when each snippet is compiled, so a
    // missing package makes that snippet fail to compile.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("javax.transaction");
    cp.importPackage("com.ibm.ejs.csi");
    cp.importPackage("com.ibm.ejs.container");
    cp.importPackage("com.ibm.ejs.container.interceptors");
    cp.importPackage("com.ibm.ejs.container.util");
    cp.importPackage("com.ibm.ws.metadata");
    cp.importPackage("com.ibm.ws.metadata.ejb");
    cp.importPackage("com.ibm.ws.metadata.bindings");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.ws.util");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");

    // This flag decides whether refreshWebServiceMethods sets the methodsExposedOn* fields and
    // whether processMethodMetadata is passed a ByteCodeMetaData as its second argument.
    boolean isWas85 = WebsphereUtil.hasByteCodeMetaData(cp);

    // Every generated method logs through this static field, and Javassist resolves field names at
    // compile time, so it has to be added before any of them.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // $_ is the returned bean metadata; only a JrBeanMetaData with a non-null rebel application
    // gets registered with that application's reloader, and any other result passes through
    // unchanged.
    ctClass.getDeclaredMethod("createBeanMetaData")
      .insertAfter("if ($_ instanceof " + JrBeanMetaData.class.getName() + ") {  " + "" +
                   JrBeanMetaData.class.getName() + " jbmd = (" + JrBeanMetaData.class.getName() + ") $_;" + "  if" +
                   " (jbmd.getRebelApplication() != null)" + "    jbmd.getRebelApplication().getReloader().registerBeanMetaData(jbmd);" + "}");

    try {
      // Probes for getInjectionTargets(BeanMetaData, Class); when it is absent, a version that
      // delegates to the bean's reference context is added, so refreshInterceptors can call it on
      // every server variant.
      ctClass.getDeclaredMethod("getInjectionTargets", cp.get(new String[] { "com.ibm.ejs.container.BeanMetaData", Class.class.getName() }));
    } catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make("private InjectionTarget[] getInjectionTargets(BeanMetaData bmd, Class beanClass) {" + "  return bmd.ivReferenceContext.getInjectionTargets(beanClass);" + "}", ctClass));
    }

    // Both descriptor packages are imported so that EJBJar and AssemblyDescriptor resolve to
    // whichever one the server provides.
    cp.importPackage("org.eclipse.jst.j2ee.ejb");

    cp.importPackage("com.ibm.ws.javaee.dd.ejb");

    // find method name
    String transactionsMethodName = cp.getOrNull("com.ibm.ws.javaee.dd.ejb.AssemblyDescriptor") != null
        ? "getContainerTransactions" : "getMethodTransactions";

    // jrReProcessMethodMetadata calls a one-argument processAutomaticTimerMetaData. If the class
    // lacks it, one is added that forwards to the two-argument form with bmd.ivCDO when
    // TimerMethodData exists, and otherwise has an empty body.
    if (!JavassistUtil.hasDeclaredMethod(cp, ctClass, "processAutomaticTimerMetaData", new String[] { "com.ibm.ejs.container.BeanMetaData" })) {
      String body = cp.getOrNull("com.ibm.ws.metadata.ejb.TimerMethodData") != null ? "processAutomaticTimerMetaData(bmd.ivCDO, bmd);" : "";
      ctClass.addMethod(CtNewMethod.make("private void processAutomaticTimerMetaData(BeanMetaData bmd) {" + body + "}", ctClass));
    }

    // Implementing JrOrchestrator and passing this to EJBReloader.setOrchestrator after
    // construction lets the reloader reach this orchestrator and call jrReProcessMethodMetadata.
    ctClass.addInterface(cp.get(JrOrchestrator.class.getName()));
    CBPs.process(cp, ctClass).insertAfterLeafCtors("EJBReloader.setOrchestrator(this);");

    // Rebuilds a bean's interceptor metadata and injection targets, returning early when
    // ivReferenceContext is null. Type 4 beans not marked EJB-deployed get their init method map
    // rebuilt, plus remove-method flags when ivModuleVersion is 30 or more. Afterwards the bean
    // class and each interceptor class get fresh injection targets; row i of the array belongs to
    // ivInterceptorClasses[i], so three interceptor classes give three rows.
    ctClass.addMethod(CtNewMethod.make("private void refreshInterceptors(com.ibm.ejs.container.BeanMetaData bmd, Method[] allPublicMethods) {"
      + "  if (bmd.ivReferenceContext == null) {" + "    if (jrLogger.isEnabled()) " + "      jrLogger.log(\"Skip interceptors for \" + "
      + "MiscUtil.identityToString(bmd) + \" no reference context\");" + "    return;" + "  }" + "  Map methodInfoMap = "
      + "createEJBMethodInfoMap(bmd, allPublicMethods);" + "  if (jrLogger.isTraceEnabled())" +
      "    jrLogger.trace(\"bmd._moduleMetaData: \" + bmd._moduleMetaData);" +
      "  if ((bmd.type == 4) && (!bmd._moduleMetaData.isEJBDeployed())) {" +
      "    initializeSFSBInitMethodMap(bmd, allPublicMethods);" + "    if (bmd.ivModuleVersion >= 30){" +
      "      flagSFSBRemoveMethods(bmd, allPublicMethods, methodInfoMap);" + "    }" + "  }" +
      "  initializeInterceptorMD(bmd, methodInfoMap);" + "  bmd.ivBeanInjectionTargets = " +
      "getInjectionTargets(bmd, bmd.enterpriseBeanClass);" + "  InterceptorMetaData imd = bmd.ivInterceptorMetaData;" +
      "  if (imd != null) {" + "    Class[] interceptorClasses = imd.ivInterceptorClasses;" +
      "    if ((interceptorClasses != null) && (interceptorClasses.length > 0)) {" +
      "      InjectionTarget[][] interceptorInjectionTargets = new InjectionTarget[interceptorClasses.length][0];" +
      "      for (int i = 0; i < interceptorClasses.length; i++) {" +
      "        Class oneInterceptorClass = interceptorClasses[i];" +
      "        InjectionTarget[] targets = getInjectionTargets(bmd, oneInterceptorClass);" +
      "        interceptorInjectionTargets[i] = targets;" + "      }" +
      "      imd.ivInterceptorInjectionTargets = interceptorInjectionTargets;" + "    }" + "  }" + "}", ctClass));

    // The body varies with isWas85 and with which getTimerMethods overload the class declares.
    ctClass.addMethod(CtNewMethod.make(
        createRefreshWebServiceMethodsMethod(cp, ctClass, isWas85), ctClass));

    // Reruns method metadata processing for one bean, throwing IllegalStateException when wccm is
    // null. Transaction, permission and exclude lists stay null unless both ejbjar and its
    // assembly descriptor exist, and activity session attributes are read only when
    // usesBeanManagedAS is false. refreshWebServiceMethods returns the web service and timer
    // arrays through a map. refreshInterceptors runs last because it needs the allPublicMethods
    // array that processMethodMetadata also received.
    ctClass.addMethod(CtNewMethod.make("public void jrReProcessMethodMetadata(Object bmdObj) {" +
      "  com.ibm.ejs.container.BeanMetaData bmd = (com.ibm.ejs.container.BeanMetaData) bmdObj;" +
      "  jrLogger.info(\"Starting reprocessing method metadata for '{}'\", bmd);" +
      "  List transactionList = null;" + "  List securityList = null;" + "  ExcludeList excludeList = null;" +
      "  List activitySessionList = null;" + "  if (bmd.wccm == null) {" +
      "    throw new IllegalStateException(\"bmd.wccm is null\");" + "  }" +
      "  processAutomaticTimerMetaData(bmd);" + "  EJBJar ejbjar = bmd.wccm.ejbjar;" +
      "  if (ejbjar != null) {" + "    AssemblyDescriptor assemblyDescriptor = ejbjar.getAssemblyDescriptor();" +
      "    if (assemblyDescriptor != null) {" + "      transactionList = assemblyDescriptor." + transactionsMethodName + "();" +
      "      securityList = assemblyDescriptor.getMethodPermissions();" +
      "      excludeList = assemblyDescriptor.getExcludeList();" + "    }" + "  }" +
      "  if (jrLogger.isEnabled()) {" + "    jrLogger.log(\"transactionList: \" + transactionList);" +
      "    jrLogger.log(\"securityList: \" + securityList);" +
      "    jrLogger.log(\"excludeList: \" + excludeList);" + "  }" +
      "  if (!(bmd.usesBeanManagedAS)) {" + "    activitySessionList = bmd.container.getContainerExtensionFactory().getActivitySessionAttributes(bmd);" + "  }" +
      "  if (jrLogger.isEnabled()) {" +
      "     jrLogger.log(\"activitySessionList: \" + activitySessionList);" + "  }" +
      "  Method[] localBeanMethods = DeploymentUtil.getMethods(bmd.localInterfaceClass, bmd.ivBusinessLocalInterfaceClasses);" +
      "  Method[] remoteBeanMethods = DeploymentUtil.getMethods(bmd.remoteInterfaceClass, bmd.ivBusinessRemoteInterfaceClasses);" +
      "  Method[] webserviceMethods = DeploymentUtil.getMethods(bmd.webserviceEndpointInterfaceClass, null);" +
      "  Method[] localHomeMethods = DeploymentUtil.getMethods(bmd.localHomeInterfaceClass, null);" +
      "  Method[] remoteHomeMethods = DeploymentUtil.getMethods(bmd.homeInterfaceClass, null);" +
      "  Map map = refreshWebServiceMethods(bmd, webserviceMethods, localBeanMethods, remoteBeanMethods, localHomeMethods, remoteHomeMethods);" +
      "  webserviceMethods = (Method[])map.get(\"webserviceMethods\");" +
      "  Method[] timerMethods = (Method[])map.get(\"timerMethods\");" +
      "  if (jrLogger.isTraceEnabled())" +
      "    jrLogger.trace(\"bmd.enterpriseBeanClass: \" + bmd.enterpriseBeanClass);" +
      "  Method[] allPublicMethods = bmd.enterpriseBeanClass.getMethods();" +
      "  processMethodMetadata(bmd, " + (isWas85 ? "new ByteCodeMetaData(bmd.enterpriseBeanClass, allPublicMethods)," : "") +
      "    compressBeanTypeMap[bmd.type], transactionList, securityList, excludeList, activitySessionList, " +
      "    localBeanMethods, remoteBeanMethods, timerMethods, webserviceMethods, localHomeMethods, remoteHomeMethods, allPublicMethods);" +
      "  refreshInterceptors(bmd, allPublicMethods);" + "}", ctClass));

    // Both fields are cleared before each pass, so processTimeoutMetaData starts from unset values
    // instead of those left by the previous pass.
    ctClass.getDeclaredMethod("processTimeoutMetaData")
      .insertBefore("$1.isTimedObject = false;" + "$1.ivTimeoutMethod = null;");

    CtMethod finishBMDInitWithReferenceContext = ctClass.getDeclaredMethod("finishBMDInitWithReferenceContext");
    // This adds the _shouldReload check at the start of the method, before the expression edits
    // below are applied to it.
    reprocessMethodMetadata(cp, ctClass, finishBMDInitWithReferenceContext);

    // Dropping writes to wccm, ivCDO and ivInitData and removing removeTemporaryMethodData keeps
    // the deployment data that jrReProcessMethodMetadata and refreshWebServiceMethods read later.
    // The removeEJBInterceptorBindings call is replaced by a null result instead of running.
    finishBMDInitWithReferenceContext.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isWriter()
          && ("wccm".equals(f.getFieldName())
          || "ivCDO".equals(f.getFieldName()) || "ivInitData".equals(f.getFieldName())))
          f.replace("");
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("removeTemporaryMethodData"))
          m.replace("");
        else if (m.getMethodName().equals("removeEJBInterceptorBindings"))
          m.replace("$_ = null;");
      }
    });
    // The class checked for here exists only on Liberty, and on Liberty processDeferredBMD is
    // patched in place rather than replaced.
    boolean isLiberty = cp.getOrNull("com.ibm.ws.ejbcontainer.osgi.internal.EJBMDOrchestratorImpl") != null;

    // Outside 8.5.5 and Liberty, processDeferredBMD is reduced to one step: it runs automatic
    // timer processing on its first two arguments only when the TIMER_METHODS entry is still
    // missing, so the timer data is not processed twice.
    if (!WebsphereUtil.isWebSphere855(cp) && !isLiberty) {
      ctClass.getDeclaredMethod("processDeferredBMD").setBody(
        "{" + "  if ($1.getEntry(com.ibm.ws.metadata.ComponentDataObjectFields.TIMER_METHODS) == null) {" +
          "    processAutomaticTimerMetaData($1, $2);" + "  }" + "}");
    } else {
      try {
        // On 8.5.5 and Liberty, the unload calls inside the one-argument processDeferredBMD are
        // removed. A failure, such as the overload not being found, is logged so the rest of
        // process still runs.
        CtMethod method = ctClass.getDeclaredMethod("processDeferredBMD", new CtClass[] { cp.get("com.ibm.ejs.container.BeanMetaData") });
        method.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("unload"))
              m.replace("");
          }
        });
      } catch (Exception e) {
        LoggerFactory.getLogger("WebSphere").error(e);
      }
    }

    // skip adding an automatic timer bean already registered under the same J2EE name
    CBPs.process(cp, ctClass).importPackage("com.ibm.ws.metadata.ejb").instrument(
        "processAutomaticTimerMetaData", CBPs.replaceMethodCall(
            "addAutomaticTimerBean", "{" + "  boolean add = true;" + "  if ($0.ivAutomaticTimerBeans != null) {" +
            "    for (int i = 0; i < $0.ivAutomaticTimerBeans.size(); ++i) {" +
            "      if (((AutomaticTimerBean) $0.ivAutomaticTimerBeans.get(i)).getBeanMetaData().j2eeName.equals($1.getBeanMetaData().j2eeName)) {" +
            "        add = false;" + "        break;" + "      }" + "    }" + "  }" + "  if (add)" + "    $proceed($$);" +
            "}"));

    // bmd names the bean metadata in that method. Once its generated implementation classes are
    // loaded, a JrBeanMetaData with a rebel application has its reloader update wrappers for its
    // j2eeName.
    ctClass.getDeclaredMethod("loadGeneratedImplementationClasses").insertAfter(
      "if (bmd instanceof " + JrBeanMetaData.class.getName() + ") {  " + "" + JrBeanMetaData.class.getName() + " jbmd = ("
        + JrBeanMetaData.class.getName() + ") bmd;" + "  if (jbmd.getRebelApplication() != null) {"
        + "    jbmd.getRebelApplication().getReloader().updateWrappers(bmd.j2eeName);" + "  }" + "}");

    // On servers where interceptor metadata carries injection targets, each write to
    // ivInterceptorMetaData first hands the current metadata's targets to
    // jrStoreInterceptorInjectionTargets, then performs the write; $0 is the bean metadata being
    // written to.
    if (WebsphereUtil.hasIMDInjectionTargets(cp)) {
      ctClass.getDeclaredMethod("initializeInterceptorMD").instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          if (f.isWriter() && "ivInterceptorMetaData".equals(f.getFieldName())) {
            f.replace("if ($0 instanceof JrBeanMetaData && $0.ivInterceptorMetaData != null && $0.ivInterceptorMetaData.ivInterceptorInjectionTargets != null) {"
              + "  ((JrBeanMetaData) $0).jrStoreInterceptorInjectionTargets($0.ivInterceptorMetaData.ivInterceptorInjectionTargets);"
              + "}" + "$_ = $proceed($$);");
          }
        }
      });
    }
  }

  /**
   * Builds the source of refreshWebServiceMethods. The method returns a map with the keys
   * webserviceMethods and timerMethods, and timerMethods can be null.
   */
  private String createRefreshWebServiceMethodsMethod(ClassPool cp, CtClass ctClass, boolean isWas85) {

    String signature = "public Map refreshWebServiceMethods(com.ibm.ejs.container.BeanMetaData bmd, Method[] webserviceMethods, " +
      "        Method[] localBeanMethods, Method[] remoteBeanMethods, Method[] localHomeMethods, Method[] remoteHomeMethods) {";

    String body = "";

    if (isWas85) {
      body = body
          +
          "  bmd.methodsExposedOnLocalInterface = localBeanMethods;" +
          "  bmd.methodsExposedOnRemoteInterface = remoteBeanMethods;" +
          "  bmd.methodsExposedOnLocalHomeInterface = localHomeMethods;" +
          "  bmd.methodsExposedOnRemoteHomeInterface = remoteHomeMethods;";
    }

    // The exact one-parameter getTimerMethods is checked first because the next test matches any
    // method of that name and assumes it takes (bmd, bmd.ivCDO).
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "getTimerMethods", new String[] { "com.ibm.ejs.container.BeanMetaData" })) {
      body = body
          + "  Method[] timerMethods = getTimerMethods(bmd);" +
          "  if ((bmd.ivHasWebServiceEndpoint) && ((bmd.webserviceEndpointInterfaceClass == null) || bmd.ivInitData.ivWebServiceEndpoint)) {" +
          "    webserviceMethods = DeploymentUtil.getMethods(bmd.enterpriseBeanClass, null);" +
          "  }";
    } else if (JavassistUtil.hasDeclaredMethod(ctClass, "getTimerMethods")) {
      body = body
          + "  Method[] timerMethods = getTimerMethods(bmd, bmd.ivCDO);" +
          "  if ((bmd.ivHasWebServiceEndpoint) && ((bmd.webserviceEndpointInterfaceClass == null) || (bmd.ivCDO.getEntry(ComponentDataObjectFields.WEBSERVICE_ENDPOINT) != null))) {" +
          "    webserviceMethods = DeploymentUtil.getMethods(bmd.enterpriseBeanClass, null);" +
          "    }";
    } else {
      // When the class has no getTimerMethods, timers are derived directly. A bean with
      // ivTimeoutMethod m gets {m}, a timed object without one gets the methods of
      // svTimedObjectClass, and any other bean gets null. A type 2 bean with module version 30 or
      // more and no endpoint interface exposes every bean class method as a web service.
      body = body
          + "  Method[] timerMethods = null;" +
          "  if (bmd.ivTimeoutMethod != null) {" +
          "    timerMethods = new Method[] { bmd.ivTimeoutMethod };" +
          "  } else if (bmd.isTimedObject) {" +
          "    timerMethods = DeploymentUtil.getMethods(BeanMetaData.svTimedObjectClass, null); " +
          "    }" +
          "  if ((bmd.webserviceEndpointInterfaceClass == null) && (bmd.ivModuleVersion >= 30) && (bmd.type == 2)) {" +
          "    webserviceMethods = DeploymentUtil.getMethods(bmd.enterpriseBeanClass, null);   " +
          "    }";
    }

    // These key strings must match the ones jrReProcessMethodMetadata reads from the map.
    String returnValue = "  Map map = new HashMap();" +
      "  map.put(\"webserviceMethods\", webserviceMethods);" +
      "  map.put(\"timerMethods\", timerMethods);" +
      "  return map;" +
      "}";

    return signature + body + returnValue;
  }

  /**
   * _reloaded holds identity strings of bean metadata already seen since the last reload, and
   * onEjbReload clears it only when the changed class set is non-empty. _shouldReload is true when
   * the createWebServiceEndpointManager monitor is active and the bean is added to the set for the
   * first time. Example: after a clear, the first finishBMDInitWithReferenceContext for bean X
   * adds X and reprocesses it, and a second call finds X already present and skips it.
   */
  private void reprocessMethodMetadata(ClassPool cp, CtClass ctClass, CtMethod finishBMDInitWithReferenceContext) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(WasReloadListener.class.getName()));
    ctClass.addField(CtField.make("private final Set _reloaded = new HashSet();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void onEjbReload(Set reloadedClasses) throws Exception {" +
      "  if (!reloadedClasses.isEmpty()) {" +
      "    jrLogger.info(\"Classes Changed for \" + $0);" +
      "    _reloaded.clear();" +
      "  }" +
      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("private boolean _shouldReload(BeanMetaData bmd) {" +
        "  if (bmd == null) { return false; }" +
        "  boolean r = MonitorUtil.isActive(\"EJSContainer.createWebServiceEndpointManager\") && " +
        "_reloaded.add(MiscUtil.identityToString(bmd));" +
        "  if (r) {" +
        "    if (bmd.enterpriseBeanClass == null) {" +
        "      jrLogger.trace(\"_shouldReload: returning false because {} is not initialized.\", bmd);" +
        "      return false;" +
        "    }" +
        "  }" +
        "  if (jrLogger.isTraceEnabled())" +
        "    jrLogger.trace(\"_shouldReload: returning \" + r + \" for \" + bmd);" +
        "  return r;" +
        "}",
      ctClass));
    finishBMDInitWithReferenceContext.insertBefore("if (_shouldReload(bmd)) {" +
      "  jrReProcessMethodMetadata(bmd);" + "}");
    // A bean that passes through finishBMDInitForReferenceContext is marked as seen, so
    // finishBMDInitWithReferenceContext will not reprocess it until the set is cleared again.
    ctClass.getDeclaredMethod("finishBMDInitForReferenceContext").insertBefore(
      "_reloaded.add(MiscUtil.identityToString($1));");
    // Both interface class fields are nulled, so loadCustomerProvidedClasses always starts with
    // them unset, including on passes after a reload.
    ctClass.getDeclaredMethod("loadCustomerProvidedClasses").insertBefore("" +
      "bmd.localInterfaceClass = null;" +
      "bmd.remoteInterfaceClass = null;");
  }

  /**
   * Two servers with the same five flags share cached transformed bytecode. The flags cover the
   * ByteCodeMetaData argument, the interceptor target edit, the processDeferredBMD branch, the
   * transaction method name and the Liberty check.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] {
      WebsphereUtil.hasByteCodeMetaData(cp),
      WebsphereUtil.hasIMDInjectionTargets(cp),
      WebsphereUtil.isWebSphere855(cp),
      cp.getOrNull("com.ibm.ws.javaee.dd.ejb.AssemblyDescriptor") != null,
      cp.getOrNull("com.ibm.ws.ejbcontainer.osgi.internal.EJBMDOrchestratorImpl") != null
    });
  }
}
