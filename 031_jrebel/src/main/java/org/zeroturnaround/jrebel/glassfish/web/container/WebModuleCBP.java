/*
 * Adds live-reload support to the GlassFish WebModule class by compiling new fields, methods and
 * interfaces into it with Javassist. The patched create methods record each reloadable filter,
 * listener or servlet instance and its class hierarchy. onClassEvent, registered from the
 * constructors, marks affected instances and sets a dirty flag. Later, jrReinject rebinds naming,
 * reinitializes the module and reinjects the marked instances, while jrReinitialize starts
 * servlets, filters and web services that the descriptor lists but the context lacks. start()
 * registers the module with GlassFishReloader under its application.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrWebServicesDescriptor;
import org.zeroturnaround.jrebel.core.glassfish.web.container.JrWebContainer;
import org.zeroturnaround.jrebel.core.glassfish.web.container.JrWebModule;
import org.zeroturnaround.jrebel.core.glassfish.web.container.JrWebModuleContextConfig;
import org.zeroturnaround.jrebel.core.glassfish.ws.WebServiceHelper;

/**
 * Patches the WebModule class.
 */
public class WebModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Gives TomcatDeploymentConfig a static jrReinitialize(WebModule) with an empty body so that the
   * jrReinject source compiled later can call it; process runs this before that method is made.
   */
  private void prepareDependencies(ClassPool cp) throws Exception {
    CtClass tdcClass = cp.get("com.sun.enterprise.web.TomcatDeploymentConfig");
    tdcClass.addMethod(CtNewMethod.make("public static void jrReinitialize(WebModule wm) {}", tdcClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the source strings below against these imports, so they can use simple
    // names such as List, Logger, WeakUtil and WebComponentDescriptor.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.deployment.web");
    cp.importPackage("com.sun.enterprise.web");
    cp.importPackage("org.glassfish.api.deployment");
    cp.importPackage("org.glassfish.internal.data");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // A class name rather than a package, which lets startNewWebServices use the simple name
    // WebServiceHelper.
    cp.importPackage(WebServiceHelper.class.getName());
    cp.importPackage("org.apache.catalina");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-WebModule\");", ctClass));
    // Reloadable classes, including their reloadable hierarchy, of every component built by the
    // patched create methods; onClassEvent tests changed classes against this set.
    ctClass.addField(CtField.make("private final Set __interfaces = Collections.synchronizedSet(WeakUtil.createWeakHashSet());", ctClass));
    // Created component instances, held weakly and by identity so that instances with equal values
    // stay separate and none is kept alive by this set.
    ctClass.addField(CtField.make("private final Set __instances = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());", ctClass));
    // Instances whose class changed and that wait for jrReinject; the set is filled by
    // onClassEvent and emptied by jrReinject.
    ctClass.addField(CtField.make("private final Set __reloadedInstances = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());", ctClass));

    ctClass.addInterface(cp.get(JrWebModule.class.getName()));

    // Runs only after start() returns normally, and is skipped when the module has no web bundle
    // descriptor.
    ctClass.getDeclaredMethod("start").insertAfter(
        "if (webBundleDescriptor != null) {  " +
          GlassFishReloader.class.getName() + ".registerWeb((" + JrApplication.class.getName() + ") webBundleDescriptor.getApplication(), this);" +
        "}");

    // All three creators get the same after-return hook, shown in processCreateMethod.
    processCreateMethod(ctClass.getDeclaredMethod("createFilterInstance"));
    processCreateMethod(ctClass.getDeclaredMethod("createListenerInstance"));
    processCreateMethod(ctClass.getDeclaredMethod("createServletInstance"));

    prepareDependencies(cp);

    // Returns the first lifecycle listener that is a WebModuleContextConfig, or null if none is
    // registered; every caller below must handle that null.
    ctClass.addMethod(CtNewMethod.make(
      "public WebModuleContextConfig getWebModuleContextConfig() {  List lls = (List) lifecycle.findLifecycleListeners();  for (Iterator it = lls.iterator(); it.hasNext();) {    Object ll = it.next();    if (ll instanceof WebModuleContextConfig) {      return (WebModuleContextConfig) ll;    }  }  return null;}",
      ctClass));

    CtClass scClass = cp.get("org.apache.catalina.core.StandardContext");
    // Public copies of StandardContext's bindThread and unbindThread, which jrReinitialize and
    // jrReinject call in pairs to switch the thread context class loader to the module's loader
    // and then restore it.
    CtMethod bindMethod = CtNewMethod.copy(scClass.getDeclaredMethod("bindThread"), ctClass, null);
    bindMethod.setModifiers(Modifier.PUBLIC);
    ctClass.addMethod(bindMethod);
    CtMethod unbindMethod = CtNewMethod.copy(scClass.getDeclaredMethod("unbindThread"), ctClass, null);
    unbindMethod.setModifiers(Modifier.PUBLIC);
    ctClass.addMethod(unbindMethod);

    // The module configuration is read from webModuleConfig when the class declares that field,
    // otherwise from wmInfo; the chosen name is pasted into the jrHasAnnotations source.
    String webModuleConfig = JavassistUtil.hasDeclaredField(ctClass, "webModuleConfig") ? "webModuleConfig" : "wmInfo";
    // Answers true only for classes loaded by this module's app class loader that have at least
    // one annotated declared field or method. For example, a class from another loader gives false
    // even if annotated, and a missing config or loader is logged and also gives false.
    ctClass.addMethod(CtNewMethod.make(
      "public boolean jrHasAnnotations(Class clazz) {" +
        "  if (" + webModuleConfig + " == null || " + webModuleConfig + ".getAppClassLoader() == null) {" +
        "     jrLogger.info(\"Missing {} or classloader \", MiscUtil.identityToString(" + webModuleConfig + "));" +
        "    return false;" +
        "  }" +
        "  if (!" + webModuleConfig + ".getAppClassLoader().equals(clazz.getClassLoader())) {" +
        "     return false;" +
        "  }" +
        "  Field[] fields = clazz.getDeclaredFields();" +
        "  if (fields != null) {" +
        "    for (int i = 0; i < fields.length; i++) {" +
        "      if (fields[i] != null && fields[i].getAnnotations().length > 0) {" +
        "        return true;" +
        "      }" +
        "    }" +
        "  }" +
        "  Method[] methods = clazz.getDeclaredMethods();" +
        "  if (methods != null) {" +
        "    for (int i = 0; i < methods.length; i++) {" +
        "      if (methods[i] != null && methods[i].getDeclaredAnnotations().length > 0) {" +
        "        return true;" +
        "      }" +
        "    }" +
        "  }" +
        "  return false;" +
      "}",
      ctClass));

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // Priority 1 is also the value onClassEvent passes to blockReloadListeners.
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 1; }", ctClass));
    // Volatile because onClassEvent sets it and jrReinject reads and clears it, and the two
    // methods need not share a lock.
    ctClass.addField(CtField.make("private volatile boolean __dirty = false;", ctClass));
    // eventType is ignored. A changed class found in __interfaces marks every recorded instance of
    // that type for reinjection. For other classes of this module that carry field or method
    // annotations, only the dirty flag is set. The instance set is copied before iteration so that
    // the loop does not walk the synchronized set while create methods add to it.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
        "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
        "  if (__interfaces.contains(klass)) {" +
        "    jrLogger.info(\"Servlet class changed: {}\", MiscUtil.identityToString(klass));" +
        "    List instances = new ArrayList(__instances);" +
        "    for (Iterator it = instances.iterator(); it.hasNext();) {" +
        "      Object obj = it.next();" +
        "      if (klass.isAssignableFrom(obj.getClass())) {" +
        "        __reloadedInstances.add(obj);" +
        "      }" +
        "    }" +
        "    __dirty = true;" +
        "  } else if (jrHasAnnotations(klass)) {" +
        "    jrLogger.info(\"Found changed annotated class: {}\", MiscUtil.identityToString(klass));" +
        "    __dirty = true;" +
        "  } " +
      "}",
      ctClass));

    // Turns each endpoint of every pending new web service into a started StandardWrapper mapped
    // to the component's URL patterns. It also records the endpoint's implementation class in the
    // helper. A failing endpoint is logged and the loop goes on. The pending set is cleared at the
    // end so the same services are not started twice.
    ctClass.addMethod(CtNewMethod.make(
      "private void startNewWebServices() {  WebServiceHelper helper = ((" + JrWebServicesDescriptor.class.getName() + ")webBundleDescriptor.getWebServices()).getWebServiceHelper(); " +
        " Set newServices = helper.getNewWebServices();" +
        "  for(Iterator serviceIter = newServices.iterator(); serviceIter.hasNext();) {" +
        "    WebService webService = (WebService) serviceIter.next();" +
        "    for(Iterator iter = webService.getEndpoints().iterator(); iter.hasNext();) {" +
        "      WebServiceEndpoint endpoint = (WebServiceEndpoint) iter.next();" +
        "      helper.getReinitEndpointClasses().add(endpoint.getServletImplClass());" +
        "      WebComponentDescriptor comp = endpoint.getWebComponentImpl(); " +
        "      try {" +
        "        Object[] os = comp.getUrlPatternsSet().toArray(new String[0]);" +
        "        String[] patterns = new String[os.length];" +
        "        for (int i = 0; i < os.length; i++) patterns[i] = (String) os[i];" +
        "        org.apache.catalina.core.StandardWrapper wrapper = (org.apache.catalina.core.StandardWrapper) createWrapper();" +
        "        wrapper.setName(comp.getCanonicalName());" +
        "        wrapper.setServletClassName(comp.getWebComponentImplementation());" +
        "        addChild(wrapper);" +
        "        addServletMapping(comp.getCanonicalName(), patterns);" +
        "        wrapper.start();" +
        "      } catch (Exception e) {" +
        "        jrLogger.error(e);" +
        "      }" +
        "    }" +
        "  }" +
        "  newServices.clear();" +
      "}",
      ctClass));

    // Delegates to the context config's jrStart, which runs start(), filterStart and a mapping
    // update. When no context config is found, nothing happens.
    ctClass.addMethod(CtNewMethod.make(
      "private void startNewServlets() { " +
        JrWebModuleContextConfig.class.getName() + " wmcc = (" + JrWebModuleContextConfig.class.getName() + ") getWebModuleContextConfig();" +
        "  if (wmcc != null)" +
        "    wmcc.jrStart();" +
      "}",
      ctClass));

    // Answers true as soon as a servlet descriptor has no child of its canonical name, or a filter
    // descriptor has no filter definition of its name.
    ctClass.addMethod(CtNewMethod.make(
      "private boolean hasNewServlets() {" +
        "  boolean newServlets = false;" +
        "  for (Iterator i = webBundleDescriptor.getWebComponentDescriptors().iterator(); i.hasNext(); ) {" +
        "    WebComponentDescriptor desc = (WebComponentDescriptor) i.next();" +
        "    if (findChild(desc.getCanonicalName()) == null) {" +
        "      return true;" +
        "    }" +
        "  }" +
        "  for (Iterator i = webBundleDescriptor.getServletFilters().iterator(); i.hasNext(); ) {" +
        "    ServletFilter desc = (ServletFilter) i.next();" +
        "    if (findFilterDef(desc.getName()) == null) {" +
        "      return true;" +
        "    }" +
        "  }" +
        "  return false;" +
      "}",
      ctClass));

    // Does nothing and returns false when there are neither pending web services nor servlets or
    // filters missing from the context. Otherwise it starts them under the module's class loader
    // and the monitor, and the finally block restores the loader and exits the monitor even if
    // starting throws. The returned value is the new-servlets flag, so a call that only started
    // web services returns false.
    ctClass.addMethod(CtNewMethod.make(
      "public boolean jrReinitialize() {" +
        "  boolean newServices = false; " +
        "  if (webBundleDescriptor.getWebServices() instanceof " + JrWebServicesDescriptor.class.getName() + ") {" +
        "    newServices = !((" + JrWebServicesDescriptor.class.getName() + ")webBundleDescriptor.getWebServices()).getWebServiceHelper().getNewWebServices().isEmpty();" +
        "  }" +
        "  boolean newServlets = hasNewServlets();" +
        "  if (!newServices && !newServlets)" +
        "    return false;" +
        "  ClassLoader oldCCL = bindThread();" +
        "  " + MonitorUtil.class.getName() + ".enter(\"" + "glassfish-ejb-reinject" + "\");" +
        "  try {" +
        "    if (newServices)" +
        "      startNewWebServices(); " +
        "    if (newServlets)" +
        "      startNewServlets();" +
        "  } finally {" +
        "    unbindThread(oldCCL);" +
        "    " + MonitorUtil.class.getName() + ".exit(\"" + "glassfish-ejb-reinject" + "\");" +
        "  }" +
        "return newServlets;" +
      "}",
      ctClass));

    // The flag is cleared before the work, so a class event arriving during reinjection sets it
    // again and triggers another pass. Naming is unbound, the module reinitialized and naming
    // bound again, in that order. If no context config exists, the early return still runs the
    // finally block. The snapshot and clear happen under the set's own lock, so instances marked
    // after that point wait for the next call.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReinject() {" +
        "  if (!__dirty)" +
        "    return;" +
        "  __dirty = false;" +
        "  ClassLoader oldCCL = bindThread();" +
        "  " + MonitorUtil.class.getName() + ".enter(\"" + "glassfish-ejb-reinject" + "\");" +
        "  try {" +
        "    " + JrWebModuleContextConfig.class.getName() + " wmcc = (" + JrWebModuleContextConfig.class.getName() + ") getWebModuleContextConfig();" +
        "    if (wmcc == null) return;" +
        "    wmcc.jrUnbind();" +
        "    TomcatDeploymentConfig.jrReinitialize(this);" +
        "    wmcc.jrBind();" +
        "    List instances;" +
        "    synchronized (__reloadedInstances) {" +
        "      instances = new ArrayList(__reloadedInstances);" +
        "      __reloadedInstances.clear();" +
        "    }" +
        "    for (Iterator it = instances.iterator(); it.hasNext();) {" +
        "      Object obj = it.next();" +
        "      ((" + JrWebContainer.class.getName() + ") webContainer).jrReinject(this, obj);" +
        "    }" +
        "  } finally {" +
        "    unbindThread(oldCCL);" +
        "    " + MonitorUtil.class.getName() + ".exit(\"" + "glassfish-ejb-reinject" + "\");" +
        "  }" +
      "}",
      ctClass));

    // Only constructors that call super register the listener, so a constructor that delegates
    // through this(...) does not register the same object a second time.
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(" + ClassEventListenerUtil.class.getName() + ".bindContextClassLoader($0));");
      }
    }
  }

  /**
   * Added after each create method returns normally. When the class passed as the first argument
   * is reloadable, its reloadable hierarchy goes into __interfaces and the returned instance ($_)
   * goes into __instances. Non-reloadable classes are not tracked.
   */
  private void processCreateMethod(CtMethod creator) throws CannotCompileException {
    creator.insertAfter(
      "{  if (ReloaderFactory.getInstance().isReloadableClass($1)) {    jrLogger.info(\"Watching '{}' for changes\", $1.getName());    __interfaces.addAll(ReloaderUtil.getReloadableClassHierarchy($1));    __instances.add($_);  }}");
  }
}
