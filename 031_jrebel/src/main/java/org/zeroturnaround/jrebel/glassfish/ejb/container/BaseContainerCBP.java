/*
 * Rewrites the GlassFish EJB container base class with Javassist so that a container can rebuild
 * its invocation setup after watched bean classes change. Constructors are edited to record the
 * bean class before a generated serializable class replaces it. They also register the container
 * as a weak class-reload listener for the reloadable hierarchies of its interfaces, before
 * initializeInvocationInfo runs. That method then stores a MethodMap proxy whose target can be
 * swapped later. A class event only sets __needsReinit; jrReinitializeContainer later rebuilds
 * timers, web service setup, local interfaces, invocation info and interceptor chains, and sets
 * __needsReinject, which jrReinitialize consumes on the next bean invocation.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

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
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrBaseContainer;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrEjbDescriptor;
import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrStatelessSessionContainer;

/**
 * Many of the generated snippets are picked by probing which fields, methods and constructors the
 * loaded container classes declare, so one processor serves several container shapes.
 */
public class BaseContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * All edits go into the one CtClass, and their order matters: Javassist compiles each snippet
   * when it is made or inserted, so every field or method a snippet names must already exist. For
   * example, the __needsReinject and __reinjectLock fields come before processInjection, and
   * processWSIntegration and jrPublishObject come before the methods that call them.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports only let the Javassist compiler resolve unqualified names used in the snippets
    // below, such as Logger, ProxyFactory, MethodMap, RedirectMethodHandler and the GlassFish
    // descriptor types.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("com.sun.ejb.containers.util");
    cp.importPackage("com.sun.enterprise.util");

    cp.importPackage("com.sun.enterprise.deployment");
    
    cp.importPackage("org.zeroturnaround.bundled.javassist.util.proxy");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.ejb.api");
    cp.importPackage("org.glassfish.ejb.deployment.descriptor");
    cp.importPackage("com.sun.enterprise.deployment");

    // jrLogger carries this integration's info and trace diagnostics; jrEchoLogger is used for the
    // errorEcho and infoEcho messages, including every caught Throwable in the generated code.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-BaseContainer\");", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrEchoLogger = LoggerFactory.getLogger(\"GlassFish\");", ctClass));
    
    // ClassEventListener is what lets WeakUtil.weakCEL(this) be passed to addClassReloadListener;
    // its priority and onClassEvent methods are added further down in this method.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrBaseContainer.class.getName()));

    //MethodMap proxy fields
    ctClass.addField(CtField.make("private static ProxyFactory __proxyFactory;", ctClass));
    // The handler is kept so that later writes of proxyInvocationInfoMap can retarget the same
    // proxy; it stays null until the first proxied write.
    ctClass.addField(CtField.make("private RedirectMethodHandler __methodHandler;", ctClass));
    // Non-null only when reloadable hierarchies were found in the constructor, and it is the
    // switch that turns proxy creation on in initializeInvocationInfo.
    ctClass.addField(CtField.make("private Set __interfaces;", ctClass));
    // Weak snapshot of the invocationInfoMap keys taken right after the proxy is first installed.
    ctClass.addField(CtField.make("private Set __originalMethods;", ctClass));
    // Holds ejbClass as it was just before loadGeneratedSerializableClass, so the bean's own class
    // is watched even when ejbClass is later replaced by the generated class.
    ctClass.addField(CtField.make("private Class __origEjbClass;", ctClass));

    //Schedule ids of timers stopped on reinitialization
    ctClass.addField(CtField.make("private Map __scheduleIds = new HashMap();", ctClass));

    //Create MethodMap proxy factory
    ctClass.getClassInitializer().insertAfter(
      "try {" +
      "  __proxyFactory = new ProxyFactory();" +
      "  __proxyFactory.setSuperclass(MethodMap.class);" +
      "} catch (Throwable t) {" +
      "  jrEchoLogger.errorEcho(null, t);" +
      "}"
    );

    //Remember the original ejbClass before the generated serializable class is loaded
    //Register class reload listener for reloadable interfaces before initializeInvocationInfo
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    // Only calls made directly inside constructor bodies are rewritten; initializeInvocationInfo
    // called from jrReinitializeContainer is untouched, so listener registration happens once per
    // container.
    for (int i = 0; i < cs.length; i++) {
      cs[i].instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // The replacement saves ejbClass first and then runs the original call, assigning its
          // result to $_ so the call site still receives the returned value.
          if ("loadGeneratedSerializableClass".equals(m.getMethodName())) {
            m.replace("{" +
              "  __origEjbClass = this.ejbClass;" +
              "  $_ = $proceed($$);" +
            "}");
          } else if ("initializeInvocationInfo".equals(m.getMethodName())) {
            // Collects every interface the container exposes plus ejbClass and __origEjbClass, and
            // drops nulls in a loop because remove deletes one null per call. For a bean with only
            // local business interfaces, the home and remote entries are null and removed. The
            // remaining classes are reduced to reloadable hierarchies; __interfaces is set before
            // $proceed so that the instrumented initializeInvocationInfo sees it. Any failure is
            // logged and the original call still runs.
            m.replace("{" +
              "  try {" +
              "    Collection ifaces = new ArrayList();" +
              "    ifaces.add(remoteIntf);" +
              "    ifaces.add(homeIntf);" +
              "    ifaces.add(localIntf);" +
              "    ifaces.add(localHomeIntf);" +
              
              "    if (remoteBusinessIntfInfo != null) {" +
              "      for (Iterator it = remoteBusinessIntfInfo.values().iterator(); it.hasNext();)" +
              "        ifaces.add(((RemoteBusinessIntfInfo) it.next()).remoteBusinessIntf);" +
              "    }" +
              "    ifaces.add(remoteBusinessHomeIntf);" +
              "    ifaces.addAll(localBusinessIntfs);" +
              "    ifaces.add(localBusinessHomeIntf);" +
              
              "    ifaces.add(ejbClass);" +
              "    if (__origEjbClass != null) {" +
              "      ifaces.add(__origEjbClass);" +
              "    }" +
              "    while (ifaces.remove(null));" +
              "    ifaces = ReloaderUtil.getReloadableClassHierarchies(ifaces);" +
              "    if (jrLogger.isInfoEnabled())" +
              "      jrLogger.info(MiscUtil.identityToString(this) + \" found \" + ifaces);" +
              "    if (!ifaces.isEmpty()) {" +
              "      __interfaces = new HashSet(ifaces);" +
              "      jrEchoLogger.infoEcho(\"Watching '\" + ejbClass.getName() + \"' for changes\");" +
              "      Class[] ifaceArray = (Class[]) ifaces.toArray(new Class[ifaces.size()]);" +
              "      ReloaderFactory.getInstance().addClassReloadListener(ifaceArray, WeakUtil.weakCEL(this));" +
              "    } else if (jrLogger.isInfoEnabled())" +
              "      jrLogger.info(\"Skipping '\" + ejbClass.getName() + \"' - \" +" +
              "        \"no reloadable interfaces \" + ClassReflectionUtil.getClassHierarchies(ifaces));" +
              "  } catch (Throwable t) {" +
              "    jrEchoLogger.errorEcho(null, t);" +
              "  }" +
              "  $proceed($$);" +
            "}"
            );
          }
        }
      });
    }

    //Create and use MethodMap proxy so its target can be replaced on reinitialization
    ctClass.getDeclaredMethod("initializeInvocationInfo").instrument(new ExprEditor() {
      // Every assignment to proxyInvocationInfoMap inside initializeInvocationInfo is replaced. On
      // the first write (the field is still null), the new map $1 is wrapped in a
      // RedirectMethodHandler behind a MethodMap subclass created from the static __proxyFactory
      // with an empty map as constructor argument, and that proxy is stored instead. On later
      // writes the stored proxy stays and only the handler's target changes, so holders of the
      // proxy see the rebuilt map. Without __interfaces, or after a failure, $1 is assigned as
      // before.
      public void edit(FieldAccess f) throws CannotCompileException {
        // isWriter limits the edit to assignments; reads of the field keep their original
        // bytecode.
        if ("proxyInvocationInfoMap".equals(f.getFieldName()) && f.isWriter()) {
          f.replace("{" +
            "  boolean done = false;" +
            "  if (__interfaces != null) {" +
            "    try {" +
            "      if (proxyInvocationInfoMap == null) {" +
            "        __methodHandler = new RedirectMethodHandler($1);" +
            "        MethodMap proxy = (MethodMap) __proxyFactory.create(new Class[] {Map.class}, new Object[] {Collections.EMPTY_MAP}, __methodHandler);" +
            "        if (jrLogger.isTraceEnabled())" +
            "          jrLogger.trace(\"Created proxy \" + MiscUtil.identityToString(proxy) + \" with target \" + MiscUtil.identityToString($1));" +
            "        $proceed(proxy);" +
            "        __originalMethods = WeakUtil.createWeakHashSet(invocationInfoMap.keySet());" +
            "      } else {" +
            "        __methodHandler.setTarget($1);" +
            "        if (jrLogger.isTraceEnabled())" +
            "          jrLogger.trace(\"Changed proxy \" + MiscUtil.identityToString(proxyInvocationInfoMap) + \" target \" + MiscUtil.identityToString($1));" +
            "      }" +
            "      done = true;" +
            "    } catch (Throwable t) {" +
            "        jrEchoLogger.errorEcho(null, t);" +
            "    }" +
            "  }" +
            "  if (!done)" +
            "    $proceed($1);" +
          "}");
        }
      }
    });

    // Set by onClassEvent, possibly from a thread other than the one serving invocations, and
    // cleared by jrReinitializeContainer; volatile makes the flag visible across those threads.
    ctClass.addField(CtField.make("private volatile boolean __needsReinit = false;", ctClass));
    // Raised by jrReinitializeContainer and consumed by jrReinitialize on the next bean
    // invocation.
    ctClass.addField(CtField.make("private volatile boolean __needsReinject = false;", ctClass));
    // Guards the second check of __needsReinject so that concurrent invocations run jrReinject at
    // most once per raise.
    ctClass.addField(CtField.make("private final Object __reinjectLock = new Object();", ctClass));

    // Must come after the flag and lock fields above, because the jrReinitialize snippet refers to
    // them.
    processInjection(cp, ctClass);

    //ClassEventListener implementation
    {
      ctClass.addMethod(CtNewMethod.make("public int priority() { return 1; }", ctClass));
      // Does no rebuilding itself: it flags the container, tells the descriptor through
      // jrNeedsReinit, and reports the owning application and ejbClass to GlassFishReloader.
      // eventType and klass are ignored, so every event for any watched class triggers the same
      // work.
      ctClass.addMethod(CtNewMethod.make(""
        + "public void onClassEvent(int eventType, Class klass) {"
        + "  __needsReinit = true;"
        //FIXME: Don't call if not needed
        + "  ((" + JrEjbDescriptor.class.getName() + ") this.ejbDescriptor).jrNeedsReinit(); "
        + "  " + GlassFishReloader.class.getName() + ".ejbClassChanged(("
        + JrApplication.class.getName()
        + ") this.ejbDescriptor.getEjbBundleDescriptor().getApplication(), ejbClass);"
        + "}", ctClass
      ));
    }
    // Adds checkDoesEJBBecameWebService and initAsWebService, which the jrReinitializeContainer
    // snippet calls, so this has to run before that method is made.
    processWSIntegration(cp, ctClass);

    // Timer restart code spliced into reinitTimers, shaped by which timer fields the container
    // class declares.
    String checkTimers;
    // With hasPersistenceTimer present, the persistent and non-persistent timer services are each
    // recovered when their flag is set, and both results are merged into scheduleIds.
    if (JavassistUtil.hasDeclaredField(ctClass, "hasPersistenceTimer")) {
      checkTimers = ""
        + "if (hasPersistenceTimer) {"
        + "  EJBTimerService timerService = EJBTimerService.getEJBTimerService(true);"
        + "  if (timerService != null) {"
        + "    timerService.timedObjectCount();"
        + "  }"
        + "  this.scheduleIds.putAll(timerService.recoverAndCreateSchedules(getContainerId(), getApplicationId(), this.schedules, true));"
        + "}"
        + "if (hasNonPersistenceTimer) {"
        + "  EJBTimerService timerService = EJBTimerService.getEJBTimerService(false);"
        + "  if (timerService != null) {"
        + "    timerService.timedObjectCount();"
        + "  }"
        + "  this.scheduleIds.putAll(timerService.recoverAndCreateSchedules(getContainerId(), getApplicationId(), this.schedules, true));"
        + "}";
    } else {
      // Otherwise one timer service is used: getEJBTimerService receives isPersistenceTimer when
      // that field exists and no argument when it does not, and its recovered ids replace
      // scheduleIds.
      boolean hasSecondArg = JavassistUtil.hasDeclaredField(ctClass, "isPersistenceTimer");
      String cons = hasSecondArg ? "isPersistenceTimer" : "";
      // first argument is `persistent` variable
      checkTimers = ""
        + "EJBTimerService timerService = EJBTimerService.getEJBTimerService(" + cons + ");"
        + "if (timerService != null) {"
        + "  timerService.timedObjectCount();"
        + "}"
        + "this.scheduleIds = timerService.recoverAndCreateSchedules(getContainerId(), getApplicationId(), this.schedules, true);";
    }
    // Stops timers with stopTimers, or destroyTimers where stopTimers is not declared. It moves
    // the old schedule ids into __scheduleIds so callEJBTimeout can drop their timeouts, then
    // clears and rebuilds schedules from the descriptor. Scheduled timers are grouped per timeout
    // Method; for example, two descriptors sharing one method give one list of two entries. Timers
    // restart only for timed objects that are not stateful session beans, which instead get
    // isTimedObject_ cleared.
    String reinitTimers = ""
      + (JavassistUtil.hasDeclaredMethod(ctClass, "stopTimers") ? "stopTimers()" : " destroyTimers()") + ";"
      + "__scheduleIds.putAll(scheduleIds);"
      + "this.schedules.clear();"
      + "this.scheduleIds.clear();"
      + "if (this.ejbDescriptor.isTimedObject()) {"
      + "  MethodDescriptor ejbTimeoutMethodDesc = this.ejbDescriptor.getEjbTimeoutMethod();"
      + "  if (ejbTimeoutMethodDesc != null) {"
      + "    Method method = ejbTimeoutMethodDesc.getMethod(this.ejbDescriptor);"
      + "    processEjbTimeoutMethod(method);"
      + "    this.ejbTimeoutMethod = method;"
      + "  }"
      + "  for (Iterator i = this.ejbDescriptor.getScheduledTimerDescriptors().iterator(); i.hasNext(); ) {"
      + "    ScheduledTimerDescriptor schd = (ScheduledTimerDescriptor) i.next();"
      + "    Method method = (Method) schd.getTimeoutMethod().getMethod(this.ejbDescriptor);"
      // Skip register/verify
      + "    processEjbTimeoutMethod(method);"
      // Add to list (skip schedule of interval timers)
      + "    List list = (List)this.schedules.get(method);"
      + "    if (list == null) {"
      + "      list = new ArrayList();"
      + "      this.schedules.put(method, list);"
      + "    }"
      + "    list.add(schd);"
      + "  }"
      // Start schedule/reload/recover interval time
      + "  if (this.isTimedObject_) {"
      + "    if (!this.isStatefulSession) {"
      + "      jrLogger.info(\"Starting timers for '\" + ejbClass.getName() + \"' \" + MiscUtil.identityToString(this) + \" \" + this.schedules);"
      + checkTimers
      + "    }"
      
      + "    else {"
      + "      this.isTimedObject_ = false;"
      + "    }"
      + "  }"
      + "}";
    // The return type of getJavaGlobalJndiNamePrefix decides how jrPublishObject passes the name
    // to publishObject; the caller converts the prefix with toString, so it works with either
    // shape.
    CtMethod getJavaGlobalJndiNamePrefix = ctClass.getDeclaredMethod("getJavaGlobalJndiNamePrefix");
    // Comparing CtClass references works because a ClassPool hands out one cached CtClass per
    // class name.
    if (getJavaGlobalJndiNamePrefix.getReturnType() == cp.get(String.class.getName())) {
      ctClass.addMethod(CtNewMethod.make(
        "private void jrPublishObject(String fullyQualifiedJavaGlobalName, JavaGlobalJndiNamingObjectProxy namingProxy) {"
        + "  namingManager.publishObject(fullyQualifiedJavaGlobalName, namingProxy, true);"
        + "}", ctClass
      ));
    } else {
      // Lets the unqualified SimpleJndiName in the snippet resolve from the package of that return
      // type.
      cp.importPackage(getJavaGlobalJndiNamePrefix.getReturnType().getPackageName());
      ctClass.addMethod(CtNewMethod.make(""
        + "private void jrPublishObject(String fullyQualifiedJavaGlobalName, JavaGlobalJndiNamingObjectProxy namingProxy) {"
        + "  namingManager.publishObject(new SimpleJndiName(fullyQualifiedJavaGlobalName), namingProxy, true);"
        + "}", ctClass
      ));
    }
    // Only adds interfaces: names in the descriptor that match no loaded local business interface
    // are loaded, recorded for monitoring and appended to localBusinessIntfs. Each is then
    // published through one shared naming proxy under prefix + "!" + interface name; for a prefix
    // P and interface a.B that name is "P!a.B". Stateless containers finally rebuild their local
    // business object implementation. The one-argument or two-argument monitoring call is chosen
    // by what BaseContainer declares.
    ctClass.addMethod(CtNewMethod.make(""
        + "private void jrCheckAndReloadLocalBusinessIntfs() {"
        + "  if (ejbDescriptor.isLocalBusinessInterfacesSupported()) {"
        // Separate new local interfaces from old ones
        + "    Set newIntfsNames = new HashSet(ejbDescriptor.getLocalBusinessClassNames());"
        + "    for (Iterator iter = localBusinessIntfs.iterator(); iter.hasNext(); ) {"
        + "      Class existingIntf = (Class) iter.next(); "
        + "       newIntfsNames.remove(existingIntf.getName());"
        + "    }"
        + "    if (!newIntfsNames.isEmpty()) { "
        + "       jrLogger.info(\"New local business interfaces detected: {}\", newIntfsNames);"
        // Locate new interfaces so we could bind them later
        + "      List newIntfs = new ArrayList();"
        + "      for (Iterator iter = newIntfsNames.iterator(); iter.hasNext(); ) {"
        + "        String name = (String) iter.next();"
        + "        Class newIntf = loader.loadClass(name);"
        // Add method info for monitoring
        + (JavassistUtil.hasDeclaredMethod(cp, "com.sun.ejb.containers.BaseContainer",
              "addToGeneratedMonitoredMethodInfo", new String[]{String.class.getName(), Class.class.getName()})
            ? "  addToGeneratedMonitoredMethodInfo(name, newIntf);"
            : "  addToGeneratedMonitoredMethodInfo(newIntf);")
        + "        newIntfs.add(newIntf);"
        + "      }"
        + "      localBusinessIntfs.addAll(newIntfs); "
        // Create proxy for bound objects
        + "      JavaGlobalJndiNamingObjectProxy namingProxy = new JavaGlobalJndiNamingObjectProxy(this, ejbClass.getName());"
        + "      String javaGlobalName = getJavaGlobalJndiNamePrefix().toString();"
        // Bind new interfaces to JNDI
        + "      for(Iterator iter = newIntfs.iterator(); iter.hasNext(); ) {"
        + "        Class intf = (Class) iter.next();"
        + "        String fullyQualifiedJavaGlobalName = javaGlobalName + \"!\" + intf.getName();"
        + "        jrPublishObject(fullyQualifiedJavaGlobalName, namingProxy);"
        + "      }"
        // Init local object implementations
        + "      if (this instanceof " + JrStatelessSessionContainer.class.getName() + ")"
        + "        ((" + JrStatelessSessionContainer.class.getName() + ")this).jrReinitializeEJBLocalBusinessObjectImpl();"
        + "      }"
        + "    } "
        + "  }"
        + "}",
      ctClass
    ));

    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.glassfish.ejb.deployment.descriptor");
    // Runs only with containerState 0 and __needsReinit set. The flag is cleared before the work,
    // so a class event arriving mid-rebuild raises it again for the next call. Local interfaces
    // are reloaded before addLocalRemoteInvocationInfo so new ones get invocation info.
    // initializeInvocationInfo then retargets the existing proxy, and interceptor chains are reset
    // for every entry of both invocation maps.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void jrReinitializeContainer() {"
        + "  if (containerState != 0)" //in desired state
        + "    return;"
        + "  if (__needsReinit) {"
        + "    jrLogger.info(\"Reinitializing container '\" + ejbClass.getName() + \"' \" + MiscUtil.identityToString(this));"
        + "    __needsReinit = false;"
        + "    __needsReinject = true;"
        //FIXME: Don't reinit if not needed
        + reinitTimers
        + "if (!isWebServiceEndpoint) {"
        + "  if (checkDoesEJBBecameWebService()) {" //Now is a web service endpoint
        + "    initAsWebService(); " // initialize it
        + "  }"
        + "}" 
        // Initialize local business method proxies
        + "    jrCheckAndReloadLocalBusinessIntfs();"
        // Reinitialize proxies
        + "    addLocalRemoteInvocationInfo();"
        + "    addWSOrTimedObjectInvocationInfo();"
        + "    initializeInvocationInfo();"
        // Reinitialize interceptor chain
        //FIXME: Don't reinit if not needed
        + "    setupEnvironment();"
        + "    for (Iterator it = invocationInfoMap.values().iterator(); it.hasNext();)"
        + "      setInterceptorChain((InvocationInfo) it.next());"
        + "    for (Iterator it = webServiceInvocationInfoMap.values().iterator(); it.hasNext();)"
        + "      setInterceptorChain((InvocationInfo) it.next());"
        + "  }"
        + "}", ctClass
      ));


    //Skip timeouts of timers that were stopped on reinitialization
    ctClass.getDeclaredMethod("callEJBTimeout").insertBefore(
      "if (this.__scheduleIds.get(timerState.getTimerId()) != null)" +
      "  return false;"
    );
  }

  /**
   * Both methods are generated as source text; the constructor and generateSEI argument lists are
   * picked by probing the GlassFish classes actually on the pool.
   */
  private void processWSIntegration(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("" +
      "private boolean checkDoesEJBBecameWebService() {" +
      "  if( isStatelessSession || isSingleton ) {" +
      "    WebServicesDescriptor webServices = ejbDescriptor.getEjbBundleDescriptor().getWebServices();" +
      "    Collection endpoints = webServices.getEndpointsImplementedBy(ejbDescriptor);" +
      "    if( endpoints.size() == 1 ) {" +
      "      webServiceEndpointIntf = loader.loadClass(ejbDescriptor.getWebServiceEndpointInterfaceName());" +
      "      isWebServiceEndpoint = true;" +
      "    }" +
      "  }" +
      "  return isWebServiceEndpoint; " +
      "}",
      ctClass
    ));

    //Compatibility with different GlassFish versions
    String serviceInterfaceGeneratorArgs = JavassistUtil.hasDeclaredConstructor(
      cp,
      "com.sun.ejb.codegen.ServiceInterfaceGenerator",
      new String[] {ClassLoader.class.getName(), Class.class.getName()}
    ) ? "loader, ejbClass" : "ejbClass";

    //Compatibility with different GlassFish versions
    String generateSEIArgs;
    // The two known generateSEI signatures are probed in order; when neither matches, the call
    // falls back to (loader, ejbClass).
    if (JavassistUtil.hasDeclaredMethod(cp, "com.sun.ejb.EJBUtils", "generateSEI", new String[] {"com.sun.ejb.codegen.ClassGeneratorFactory", ClassLoader.class.getName()})) {
      generateSEIArgs = "generator, loader";
    } else if (JavassistUtil.hasDeclaredMethod(cp, "com.sun.ejb.EJBUtils", "generateSEI", new String[] {"com.sun.ejb.codegen.ClassGeneratorFactory", String.class.getName(), ClassLoader.class.getName(), Class.class.getName()})) {
      generateSEIArgs = "generator,  generator.getGeneratedClass(), loader, this.ejbClass";
    } else {
      generateSEIArgs = "loader, this.ejbClass";
    }

    // Uses the first endpoint the descriptor implements and generates a service endpoint interface
    // when the declared one is a class, returning early if that yields null. A dynamic Proxy
    // servant is registered with the endpoint registry found through the global habitat, or an
    // error is logged when none exists. Invocation info is then added for each method of
    // webServiceEndpointIntf, which checkDoesEJBBecameWebService must have set.
    ctClass.addMethod(CtNewMethod.make("" +
      "private void initAsWebService() {" +
      "  jrLogger.info(\"@WebService annotation was added to {}\", this);" +
      "  WebServicesDescriptor webServices = ejbDescriptor.getEjbBundleDescriptor().getWebServices();" +
      "  Collection myEndpoints = webServices.getEndpointsImplementedBy(ejbDescriptor);" +
      "  Iterator iter = myEndpoints.iterator();" +
      "  webServiceEndpoint = (com.sun." +
      "enterprise.deployment.WebServiceEndpoint) iter.next();" +
      "  Class serviceEndpointIntfClass = loader.loadClass(webServiceEndpoint.getServiceEndpointInterface());" +
      "  if (!serviceEndpointIntfClass.isInterface()) {" +
      "    com.sun.ejb.codegen.ServiceInterfaceGenerator generator = new com.sun.ejb.codegen.ServiceInterfaceGenerator(" + serviceInterfaceGeneratorArgs + ");" +
      "    serviceEndpointIntfClass = EJBUtils.generateSEI(" + generateSEIArgs + ");" +
      "    if (serviceEndpointIntfClass==null) {" +
      "      jrLogger.error(\"Error in generating service endpoint interface class for EJB class {}\", this.ejbClass);" +
      "      return;" +
      "    }" +
      "  }" +
      "  Class tieClass=null;" +
      "  WebServiceInvocationHandler invocationHandler = " +
      "      new WebServiceInvocationHandler(ejbClass, webServiceEndpoint, serviceEndpointIntfClass, ejbContainerUtilImpl,webServiceInvocationInfoMap);" +
      "  invocationHandler.setContainer(this);" +
      "  Object servant = (Object) Proxy.newProxyInstance(loader, new Class[] { serviceEndpointIntfClass }, invocationHandler);" +
      "  if (webServiceEndpoint.getTieClassName()!=null) {" +
      "    tieClass = loader.loadClass(webServiceEndpoint.getTieClassName());" +
      "  }" +
      "  EjbEndpointFacade endpointFacade = new EjbEndpointFacadeImpl(this, ejbContainerUtilImpl);" +
      "  wsejbEndpointRegistry = org.glassfish.internal.api.Globals.getDefaultHabitat().getService(org.glassfish.ejb.spi.WSEjbEndpointRegistry.class, new java.lang.annotation.Annotation[0]);" +
      "  if (wsejbEndpointRegistry != null ) {" +
      "  wsejbEndpointRegistry.registerEndpoint(webServiceEndpoint,endpointFacade,servant,tieClass);" +
      "  } else {" +
      "    jrLogger.error(\"EJB-based Webservice endpoint {} is detected but there is no webservices module installed to handle it\", this.ejbClass);" +
      "  }" +
      "  Method[] methods = webServiceEndpointIntf.getMethods();" +
      "  for ( int i=0; i<methods.length; i++ ) {" +
      "    Method method = methods[i];" +
      "    addInvocationInfo(method,MethodDescriptor.EJB_WEB_SERVICE, webServiceEndpointIntf);" +
      "  }" +
    "}", ctClass));
  }

  /**
   * jrReinitialize uses a double check: the volatile flag is read without locking on the hot path
   * and read again under __reinjectLock. The flag is cleared before jrReinject runs, so a thrown
   * exception is only logged and not retried. The monitor exit sits in finally, so it pairs with
   * enter even on failure.
   */
  private void processInjection(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    //Override this to provide additional integration for specific container
    ctClass.addMethod(CtNewMethod.make("public void jrReinject() {}", ctClass));
    ctClass.addMethod(CtNewMethod.make(""
      + "public void jrReinitialize() {"
      + "  if (__needsReinject && containerState == 0) {"
      + "   synchronized (__reinjectLock) {"
      + "   if (__needsReinject) {"
      + "    jrLogger.info(\"Reinjecting dependencies: '\" + ejbClass.getName() + \"' \" + MiscUtil.identityToString(this));"
      + "    __needsReinject = false;"
      + "    " + MonitorUtil.class.getName() + ".enter(\"" + "glassfish-ejb-reinject" + "\");"
      + "    try {"
      + "      jrReinject();"
      + "    } catch (Exception e) {"
      + "      jrLogger.error(null, e);"
      + "    } finally {"
      + "      " + MonitorUtil.class.getName() + ".exit(\"" + "glassfish-ejb-reinject" + "\");"
      + "    }"
      + "   }"
      + "   }"
      + "  }"
      + "}", ctClass
    ));

    // Each of the three invocation entry points runs jrReinitialize first; getDeclaredMethod
    // throws NotFoundException when a method is absent, which aborts processing of the class.
    ctClass.getDeclaredMethod("invokeBeanMethod").insertBefore("{jrReinitialize();}");
    ctClass.getDeclaredMethod("invokeTargetBeanMethod").insertBefore("{jrReinitialize();}");
    ctClass.getDeclaredMethod("intercept").insertBefore("{jrReinitialize();}");
  }

}
