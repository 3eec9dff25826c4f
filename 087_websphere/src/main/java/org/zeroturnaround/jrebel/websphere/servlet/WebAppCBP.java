/*
 * Rewrites a web application class with Javassist so it registers itself for reloading and can
 * later merge servlets and filters from a new configuration, reload JAX-RS and JAX-WS setup,
 * rescan its configuration and rediscover @PostConstruct methods. process first makes the class a
 * RebelServletContext and adds reloader registration to its constructors. It stops there unless
 * the pool has WebAppConfigurationHelper or the class declares a "container" field. Otherwise it
 * adds RebelWebApp and a static jrLogger, then calls the implement* helpers, whose injected source
 * reads the class's own requestMapper, config, filterManager and moduleConfig fields.
 * getCachingPolicy keys cached output on three pool probes.
 */
package org.zeroturnaround.jrebel.websphere.servlet;

import java.util.Map;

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
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.jaxws.JrJaxWsExtensionFactory;

public class WebAppCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Imports let the injected source strings below name container and helper types without
    // package prefixes; Javassist resolves those short names against these pool imports when each
    // method is compiled.
    cp.importPackage("java.util");
    cp.importPackage("com.ibm.ws.container.service.annotations");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.ws.webcontainer.extension");
    cp.importPackage("com.ibm.ws.webcontainer.filter");
    cp.importPackage("com.ibm.ws.webcontainer.webapp");
    cp.importPackage("com.ibm.wsspi.webcontainer");
    cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.was");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.servlet.wlp");
    cp.importPackage("com.ibm.wsspi.webcontainer.util");
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal");

    // The web app is the servlet context; its own getRealPath and setAttribute serve
    // RebelServletContext, as which the constructors below hand it to the reloader.
    ctClass.addInterface(cp.get(RebelServletContext.class.getName()));

    // Only constructors that call super(...) get the registration; one delegating to this(...)
    // reaches a super-calling constructor anyway, so each instance registers once. insertAfter
    // places the code at the end, after the fields are set up.
    for (CtConstructor ct : ctClass.getDeclaredConstructors()) {
      if (ct.callsSuper()) {
        ct.insertAfter("RebelApplication rebelApp = RebelStartupContext.getApplication();" +
              "rebelApp.getReloader().registerWebApp(new ServletReloader((RebelServletContext) this));");
      }
    }

    // Either marker selects a container that supports the rest of the rewrite; without one, the
    // class keeps only the servlet-context interface and constructor registration added above.
    boolean wasServletContainer = hasConfigHelper(cp) || JavassistUtil.hasDeclaredField(ctClass, "container");
    if (!wasServletContainer) {
      LoggerFactory.getLogger("WebSphere").info("WAS 6: Skip servlet reloading");
      return;
    }

    ctClass.addInterface(cp.get(RebelWebApp.class.getName()));

    // The field must exist before the methods below are made, because Javassist compiles each
    // source string immediately and their bodies refer to jrLogger.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // The cast relies on the filter manager class implementing RebelFilterManager, which
    // WebAppFilterManagerCBP adds; a null filterManager means there is nothing to merge into.
    ctClass.addMethod(CtMethod.make(
        "public void mergeFilters(Object configToMerge) throws Exception {" +
        "  if (filterManager == null) {" +
        "    return;" +
        "  }" +
        "  ((RebelFilterManager) filterManager).mergeFilters(configToMerge);" +
        "}" ,
        ctClass));

    // Order matters: implementJaxWsReload's injected code calls mergeServlets, so
    // implementServlets must add it first.
    implementServlets(cp, ctClass);
    implementJaxrsReload(ctClass);
    implementJaxWsReload(cp, ctClass);
    implementScan(cp, ctClass);
    handlePostConstruct(cp, ctClass);
  }

  /**
   * True only when EJBJarFile exists and has a no-argument void clearResources; this result feeds
   * only the caching key.
   */
  private boolean hasClearResources(ClassPool cp) {
    CtClass ejbJarFile = cp.getOrNull("org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile");
    return
      ejbJarFile != null &&
      JavassistUtil.hasMethod(ejbJarFile, "clearResources", "()V");
  }

  private boolean hasConfigHelper(ClassPool cp) {
    return cp.getOrNull("com.ibm.ws.webcontainer.webapp.WebAppConfigurationHelper") != null;
  }

  /**
   * Tells the wlp variant apart by whether WebModuleMetaData's first interface is named
   * ModuleMetaData; a missing class yields false. The result decides whether mergeServlets copies
   * j2eeName into the new metadata.
   */
  private boolean hasWlpWebModuleMetaData(ClassPool cp) {
    try {
      CtClass webModuleMetaData = cp.get("com.ibm.wsspi.webcontainer.metadata.WebModuleMetaData");
      return webModuleMetaData.getInterfaces().length > 0 &&
        "ModuleMetaData".equals(webModuleMetaData.getInterfaces()[0].getSimpleName());
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Implements servlet request registry.
   */
  private void implementServlets(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addMethod(CtMethod.make(
      "private String[] getPaths(IServletConfig servletConfig) {" +
      "  List mapList = servletConfig.getMappings();" +
      "  if (mapList == null || mapList.isEmpty() || !servletConfig.isEnabled()) {" +
      "    return null;" +
      "  }" +
      "  String[] paths = new String[mapList.size()];" +
      "  for(int i = 0; i < paths.length; i++) {" +
      "    String path = (String) mapList.get(i);" +
      "    if (path.equals(\"/\")) {" +
      "      path = \"/*\";" +
      "    }" +
      "    paths[i] = path;" +
      "  }" +
      "  return paths;" +
      "}",
      ctClass));


    // A path is refreshed only when nothing maps it, or when it maps to the default extension
    // processor or to a processor named "defaultServlet". An explicit servlet already mapped at
    // that path is left alone.
    ctClass.addMethod(CtMethod.make(
      "private boolean shouldRefresh(IServletConfig newCfg, String path) {" +
      "  RequestProcessor existing = requestMapper.map(path);" +
      "  if (existing == null) {" +
      "    return true;" +
      "  }" +
      "  if (existing instanceof DefaultExtensionProcessor) {" +
      "    return true;" +
      "  }" +
      "  if (\"defaultServlet\".equals(existing.getName())) {" +
      "    return true;" +
      "  }" +
      "  return false;" +
      "}",
      ctClass));


    ctClass.addMethod(CtMethod.make(
      "private void recreateServletWrapper(RequestProcessor jspProcessor, IServletConfig servletConfig, String[] paths) throws Exception {" +
      "  if (paths == null) {" +
      "    return;" +
      "  }" +
      "  for(int i = 0; i < paths.length; i++) {" +
      "    String path = paths[i];" +
      "    if (path == null) {" +
      "      return;" +
      "    }" +
      "    if (!path.startsWith(\"/\")) {" +
      "      path = \"/\" + path;" +       // must start with /
      "    }" +
      "    if (shouldRefresh(servletConfig, path)) {" +
      "      jrLogger.infoEcho(\"Refreshing servlet mapping at \" + path + \" -> \" + servletConfig.getClassName());" +
      "      requestMapper.removeMapping(path);" +
      "      IServletWrapper wrapper = jspAwareCreateServletWrapper((WebExtensionProcessor) jspProcessor, servletConfig, servletConfig.getServletName());" +
      "      servletConfig.setServletContext(getFacade());" +
      "      servletConfig.setServletWrapper(wrapper);" +
      "      initializeNonDDRepresentableAnnotation(servletConfig);" +
      "      requestMapper.addMapping(path, wrapper);" +
      "    }" +
      "  }" +
      "}",
      ctClass));

    // Snapshots the current configs, then points this.config at the new configuration while
    // wrappers are built, restoring it in finally even on failure. New configs come first, then
    // old ones whose names are absent. The list is sorted by startup weight, and only the new
    // configs are rewrapped: old [A,B] and new [B,C] give B,C,A, and only B and C are rewrapped.
    // Mapping "/dummyPath.jsp" fetches the JSP processor.
    ctClass.addMethod(CtMethod.make(
      "public void mergeServlets(Object configToMerge) throws Exception {" +
      "  if (sortedServletConfigs == null) {" +
      "    return;" +
      "  }" +
      "  if (jrLogger.isTraceEnabled()) {" +
      "    jrLogger.trace(\"mergeServlets \" + MiscUtil.identityToString($0) + \" before merge: \" + sortedServletConfigs);" +
      "  }" +
      "  WebAppConfiguration oldConfig = config;" +
      "  try {" +
      "    Iterator oldIterator = new ArrayList(sortedServletConfigs).iterator();" +
      "    this.config = (WebAppConfiguration) configToMerge;" +
      "    " + (hasWlpWebModuleMetaData(cp)
        ? "ReflectionUtil.setFieldValue(this.config.getMetaData(), \"j2eeName\", oldConfig.getMetaData().getJ2EEName());"
        : "") +
      "    RequestProcessor jspProcessor = (RequestProcessor) requestMapper.map(\"/dummyPath.jsp\");" +   // any jsp path will do

      "    Iterator sortedServletConfigIterator = config.getServletInfos();" +   // build set of all servlet names
      "    Set duplicates = new HashSet();" +
      "    List configs = new ArrayList();" +
      "    while (sortedServletConfigIterator.hasNext()) {" +
      "      IServletConfig servletConfig = (IServletConfig) sortedServletConfigIterator.next();" +
      "      configs.add(servletConfig);" +    // preserve order
      "      duplicates.add(servletConfig.getName());" +
      "    }" +
      "    List toBeRewrapped = new ArrayList(configs);" +
      "    while (oldIterator.hasNext()) {" +
      "      IServletConfig sConfig = (IServletConfig)oldIterator.next();" +
      "      if (duplicates.add(sConfig.getName())) {" +
      "        configs.add(sConfig);" +    // re-add old servlets and their order
      "      }" +
      "    }" +
      "        Iterator it = sortNamesByStartUpWeight(configs.iterator());" +
      "    while (it.hasNext()) {" +
      "      IServletConfig sConfig = (IServletConfig)it.next();" +
      "      if (toBeRewrapped.contains(sConfig)) {" +
      "        recreateServletWrapper(jspProcessor, sConfig, getPaths(sConfig));" +
      "      }" +
      "    }" +
      "  } finally {" +
      "    this.config = oldConfig;" +
      "    if (jrLogger.isTraceEnabled()) {" +
      "       jrLogger.trace(\"mergeServlets \" + MiscUtil.identityToString($0) + \" After merge: \" + sortedServletConfigs); " +
      "     }" +
      "  }" +
      "}",
      ctClass));

    // Cached wrappers are invalidated before the swap. The old path is removed before the new one
    // is added, so a wrapper whose path is unchanged ends up mapped again rather than removed.
    ctClass.addMethod(CtMethod.make(
      "public void updateMapping(String oldMapping, String newMapping, Object wrapper) {" +
      "  jrLogger.trace(\"Update mapping: \" + oldMapping + \" -> \" + newMapping);" +
      "  if (wrapper instanceof RebelServletWrapper) {" +
      "    ((RebelServletWrapper)wrapper).jrInvalidateCacheWrappers();" +
      "  }" +
      "  this.requestMapper.removeMapping(oldMapping);" +
      "  this.requestMapper.addMapping(newMapping, wrapper);" +
      "}",
      ctClass));
  }

  /**
   * Implements rescanConfiguration().
   */
  private void implementScan(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // The presence of WebAppConfigurationHelper picks the WAS scan, which also guarantees that
    // implementWasScan's getOrNull returns a class.
    if (hasConfigHelper(cp)) {
      implementWasScan(cp, ctClass);
    } else {
      implementWlpScan(cp, ctClass);
    }
  }

  /**
   * The two static methods added to the helper return null as written; they give
   * rescanConfiguration's source something to compile against.
   */
  private void implementWasScan(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CtClass cls = cp.getOrNull("com.ibm.ws.webcontainer.webapp.WebAppConfigurationHelper");
    cls.addMethod(CtMethod.make(
      "public static DeployedModule findModule(WebAppConfiguration conf) { return null; }",
      cls));
    cls.addMethod(CtNewMethod.make(
      "public static WebAppConfigurationImpl createPartialConfiguration(Object deployedModule) { return null; }",
      cls));

    // Returns null when there is no config, or when the module is a RebelModule that reports it is
    // not a rebel module. Otherwise it invalidates a RebelModuleFile and builds a partial
    // configuration from the module. The stopwatch is stopped in finally and may be null.
    ctClass.addMethod(CtMethod.make(
        "public Object rescanConfiguration() throws Exception {" +
        "  if (config == null) {" +
        "    return null;" +
        "  }" +
        "  DeployedModule module = WebAppConfigurationHelper.findModule(config);" +
        "  if (module instanceof RebelModule && !((RebelModule)module).isRebelModule()) {" +
        "    return null;" +
        "  }" +
        "  StopWatch sw = jrLogger.createStopWatch(\"WAS#rescanConfiguration\");" +
        "  try {" +
        "    Object moduleFile = module.getModuleFile();" +
        "    if (moduleFile instanceof RebelModuleFile) {" +
        "      ((RebelModuleFile) moduleFile).invalidate();" +
        "    }" +
        "    return WebAppConfigurationHelper.createPartialConfiguration(module);" +
        "  } finally {" +
        "    if (sw != null) sw.stop();" +
        "  }" +
        "}",
        ctClass)
     );
  }

  /**
   * Throws unless container is a RebelContainer. It marks the cached annotation targets dirty so
   * they are rebuilt, then adapts the container to the config's class to get a fresh
   * configuration. In finally, the WebAppConfig cache entry is reset to the value read beforehand,
   * overwriting whatever adapt stored there.
   */
  private void implementWlpScan(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    cp.importPackage("com.ibm.ws.adaptable.module.api");
    cp.importPackage("com.ibm.ws.anno.targets");
    cp.importPackage("com.ibm.ws.container.service.annotations");
    cp.importPackage("com.ibm.wsspi.adaptable.module");
    cp.importPackage("com.ibm.wsspi.anno.targets");

    ctClass.addMethod(CtMethod.make(
      "public Object rescanConfiguration() throws Exception {" +
      "  if (!RebelContainer.class.isInstance(container)) {" +
      "    throw new UnsupportedOperationException(\"unsupported container \" + container.getClass().getName());" +
      "  }" +
      "  NonPersistentCache cache = (NonPersistentCache) container.adapt(NonPersistentCache.class);" +
      "  RebelAnnotationTargets rat = (RebelAnnotationTargets) cache.getFromCache(AnnotationTargets_Targets.class);" +
      "  if (rat != null)" +
      "    rat.setDirty();" +
      "  Object initialConfig = cache.getFromCache(com.ibm.wsspi.webcontainer.webapp.WebAppConfig.class);" +
      "  try {" +
      "    return container.adapt(this.config.getClass());" +
      "  }" +
      "  finally {" +
      "    cache.addToCache(com.ibm.wsspi.webcontainer.webapp.WebAppConfig.class, initialConfig);" +
      "  }" +
      "}",
      ctClass));
  }

  /**
   * Without initializeServletContainerInitializers, an empty reloadJaxrsConfiguration is added so
   * that the method still exists.
   */
  private void implementJaxrsReload(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod initializeServletContainerInitializers;
    try {
      initializeServletContainerInitializers = ctClass.getDeclaredMethod("initializeServletContainerInitializers");
    } catch (NotFoundException e) {
      ctClass.addMethod(CtMethod.make("public void reloadJaxrsConfiguration() throws Exception {}", ctClass));
      return;
    }

    // make stub of initializeServletContainerInitializers() method and instrument to call ServletContainerInitializer.onReload() instead of onStartup()
    CtMethod stub = CtNewMethod.copy(initializeServletContainerInitializers, "__" + initializeServletContainerInitializers.getName(), ctClass, null);
    ctClass.addMethod(stub);
    stub.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("onStartup".equals(m.getMethodName())) {
          // In the copy, each onStartup call becomes onReload for RebelServletContainerInitializer
          // targets and does nothing for any other initializer. $0 is the target, $1 the first
          // argument and $2 the context, cast to RebelServletContext.
          m.replace("if ($0 instanceof " + RebelServletContainerInitializer.class.getName() + ") {" +
                    "  ((" + RebelServletContainerInitializer.class.getName() + ") $0).onReload($1, (" + RebelServletContext.class.getName() + ") $2);" +
                    "}");
        }
      }
    });

    // The thread context class loader is switched to the application's loader for the re-run and
    // restored in finally, even if an initializer throws.
    ctClass.addMethod(CtMethod.make(
        "public void reloadJaxrsConfiguration() {" +
        "  ClassLoader orig = ThreadContextHelper.getContextClassLoader();" +
        "  ThreadContextHelper.setClassLoader(getClassLoader());" +
        "  try {" +
        "    __initializeServletContainerInitializers(moduleConfig);" +
        "  }" +
        "  finally {" +
        "    ThreadContextHelper.setClassLoader(orig);" +
        "  }" +
        "}",
        ctClass
    ));
  }

  /**
   * Implements reloadJaxWsConfiguration().
   */
  private void implementJaxWsReload(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Before initializeExtensionProcessors runs, its list argument is scanned and the last
    // JrJaxWsExtensionFactory found is kept. reloadJaxWsConfiguration does nothing until that
    // factory has been captured and config is set. Recreation and mergeServlets run between the
    // name-space collaborator's preInvoke and a postInvoke that sits in finally.
    CBPs.process(cp, ctClass)
      .importPackage("com.ibm.wsspi.webcontainer.extension")
      .importClass(JrJaxWsExtensionFactory.class)
      .addField("JrJaxWsExtensionFactory jrJaxWsExtensionFactory = null;")
      .insertBefore("initializeExtensionProcessors",
            "{" +
            "  for (int i = 0; i < $1.size(); ++i) {" +
            "    Object fac = $1.get(i);" +
            "    if (fac instanceof JrJaxWsExtensionFactory) {" +
            "      jrJaxWsExtensionFactory = (JrJaxWsExtensionFactory) fac;" +
            "    }" +
            "  }" +
            "}")
      .addMethod(
            "public void reloadJaxWsConfiguration() {" +
            "  if (jrJaxWsExtensionFactory != null && config != null) {" +
            "    jrLogger.info(\"Recreating JAX-WS extension processor\");" +
            "    this.webAppNameSpaceCollab.preInvoke(config.getMetaData().getCollaboratorComponentMetaData());" +
            "    try {" +
            "      jrJaxWsExtensionFactory.jrRecreateExtensionProcessor($0);" +
            "      mergeServlets(config);" +
            "    }" +
            "    finally {" +
            "      this.webAppNameSpaceCollab.postInvoke();" +
            "    }" +
            "  }" +
            "}")
      .instrument("commonAddServlet",
          // reads of 'initialized' always yield false
          new ExprEditor() {
            public void edit(FieldAccess f) throws CannotCompileException {
              if (f.getFieldName().equals("initialized") && f.isReader()) {
                f.replace("$_ = false;");
              }
            }
          });
  }

  /**
   * Leaves the class unchanged when invokeAnnotTypeOnObjectAndHierarchy is absent. The map
   * override applies only when a postConstructMethods field is declared with type exactly
   * java.util.Map.
   */
  private void handlePostConstruct(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod invokeAnnotTypeOnObjectAndHierarchy;
    boolean hasPostConstructMethodsMap = true;
    try {
      invokeAnnotTypeOnObjectAndHierarchy = ctClass.getDeclaredMethod("invokeAnnotTypeOnObjectAndHierarchy");
    } catch (NotFoundException e) {
      return;
    }
    try {
      CtField f = ctClass.getDeclaredField("postConstructMethods");
      if (!Map.class.getName().equals(f.getType().getName())) {
        hasPostConstructMethodsMap = false;
      }
    } catch (NotFoundException e) {
      hasPostConstructMethodsMap = false;
    }

    cp.importPackage("java.lang.reflect");

    // Added returning false; while jrInjecting returns true, the guard inserted at the end makes
    // the annotation method return null immediately.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrInjecting() {" +
        "  return false;" +
        "}", ctClass));

    if (hasPostConstructMethodsMap) {
      invokeAnnotTypeOnObjectAndHierarchy.addLocalVariable("__postConstructMethods", cp.get(Map.class.getName()));
      // For POST_CONSTRUCT on a non-null instance of a reloadable class, walks from the runtime
      // class up through its superclasses. In each class it takes the first no-argument, void,
      // non-static @PostConstruct method whose name no subclass has yet claimed, unless that
      // method is private. Public init on both Child and Base yields only Child; a private
      // Base.init adds Base too.
      invokeAnnotTypeOnObjectAndHierarchy.insertBefore("{" +
          "  __postConstructMethods = null;" +
          "  if ($2 == com.ibm.ws.webcontainer.webapp.WebApp$ANNOT_TYPE.POST_CONSTRUCT && $1 != null && ReloaderFactory.getInstance().isReloadableClass($1.getClass())) {" +
          "    Set foundMethods = new HashSet();" +
          "    HashMap pcMethods = new HashMap();" +
          "    Class c = $1.getClass();" +
          "    while (c != null) {" +
          "      Method[] methods = c.getDeclaredMethods();" +
          "      for (int i = 0; i < methods.length; i++) {" +
          "        Method m = methods[i];" +
          "        java.lang.annotation.Annotation a = m.getAnnotation(javax.annotation.PostConstruct.class);" +
          "        if (a != null && (!foundMethods.contains(m.getName()) || Modifier.isPrivate(m.getModifiers())) && m.getParameterTypes().length == 0 && m.getReturnType() == Void.TYPE && !Modifier.isStatic(m.getModifiers())) {" +
          "          pcMethods.put(c.getName(), m.getName());" +
          "          foundMethods.add(m.getName());" +
          "          break;" +
          "        }" +
          "      }" +
          "      c = c.getSuperclass();" +
          "    }" +
          "    if (foundMethods.size() > 0) {" +
          "      __postConstructMethods = pcMethods;" +
          "    }" +
          "  }" +
          "}");

      // Inside the method, reads of postConstructMethods see the freshly computed map when one was
      // built, and the real field otherwise.
      invokeAnnotTypeOnObjectAndHierarchy.instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          if (f.isReader() && "postConstructMethods".equals(f.getFieldName())) {
            f.replace("if (__postConstructMethods != null)" +
                "  $_ = __postConstructMethods;" +
                "else" +
                "  $_ = $proceed($$);");
          }
        }
      });
    }

    // insertBefore prepends, so this guard, inserted last, runs before the post-construct scan.
    invokeAnnotTypeOnObjectAndHierarchy.insertBefore("{" +
        "  if (jrInjecting())" +
        "    return null;" +
        "}");
  }

  /**
   * Output depends on these three pool probes; a pool that differs in any of them gets its own
   * cached result.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader classLoader) {
    return CachingPolicy.keyOnFlags(new boolean[] {
      hasWlpWebModuleMetaData(pool),
      hasClearResources(pool),
      hasConfigHelper(pool)
    });
  }
}
