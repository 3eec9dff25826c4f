/*
 * Rewrites a WebSphere Liberty EJB runtime class with Javassist so that it implements JrEjbRuntime
 * and can deploy EJBs added to a module while it is running. process first checks that the
 * superclass is AbstractEJBRuntime and gives that superclass a module metadata cache. It then
 * makes createModuleMetaData store each result in the cache, adds jrAddEJBs and timer helpers, and
 * overrides uninstall to evict the cached entry. jrAddEJBs looks module metadata up in that cache
 * through getMMD, so caching must be in place before it runs. All added members are compiled from
 * Java source strings against the instrumented class.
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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;
import org.zeroturnaround.jrebel.websphere.common.RebelStartupContext;

public class WlpEJBRuntimeImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imports
    cp.importPackage("java.util");
    // These imports let the generated source strings use short names such as Set, HashSet,
    // Iterator and JrEJBModuleMetaData; without them CtField.make and CtMethod.make would fail to
    // compile those bodies.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");

    // Logger used by the generated methods
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // ---------------------------Implementation of JrEjbRuntime------------------------------
    CtClass abstractEJBRuntimeClass = ctClass.getSuperclass();
    // The cache and the uninstall override both target AbstractEJBRuntime, so any other superclass
    // aborts instrumentation instead of patching the wrong class.
    if (!"com.ibm.ws.ejbcontainer.runtime.AbstractEJBRuntime".equals(abstractEJBRuntimeClass.getName())) {
      throw new CannotCompileException("Changed hierarchy for EJBRuntimeImpl super.super=" + abstractEJBRuntimeClass.getName());
    }

    // populate mmdCache in the AbstractEJBRuntime
    WebsphereUtil.implementMmdCache(cp, abstractEJBRuntimeClass);

    // Callers can reach the added jr methods through the JrEjbRuntime interface.
    ctClass.addInterface(cp.get(JrEjbRuntime.class.getName()));

    // Cache the module metadata created by createModuleMetaData
    instrumentCreateModuleMetadata(ctClass);

    // Add jrAddEJBs and the timer helper methods
    addJrAddEjbMethod(ctClass);

    // The superclass uninstall is set to protected so that the protected override added below does
    // not narrow its access and can still call super.uninstall.
    abstractEJBRuntimeClass.getDeclaredMethod("uninstall").setModifiers(Modifier.PROTECTED);
    String uninstallBody =
        new StringBuilder().append(
            "protected void uninstall(com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd, boolean unbindNow) throws com.ibm.ws.exception.RuntimeWarning {")
            .append("  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = $1;")
            .append("  removeMMD(mmd.getJ2EEName());")
            .append("  if (mmd instanceof JrEJBModuleMetaData) {")
            .append("       ((JrEJBModuleMetaData) mmd).jrOnUndeploy();")
            .append("  }")
            .append("  super.uninstall(mmd,unbindNow);")
            .append("}").toString();
    // The override evicts the cache entry and notifies JrEJBModuleMetaData before the original
    // uninstall runs.
    ctClass.addMethod(CtMethod.make(uninstallBody, ctClass));
  }

  /**
   * Adds jrClearEjbClassCache, jrAddEJBs, jrCancelTimer and jrCreateTimer to the runtime class.
   */
  private void addJrAddEjbMethod(CtClass ctClass) throws CannotCompileException {
    // jrClearEjbClassCache is added with an empty body.
    ctClass.addMethod(CtNewMethod.make("public void jrClearEjbClassCache(Object mdoObj) {}", ctClass));
    // jrAddEJBs collects the J2EE names of the beans already in mdo and then rebuilds the init
    // data through the adapter while RebelStartupContext holds the module's application. Each
    // rebuilt bean that is not yet known is appended to mdo, gets bean metadata, bindings, a home
    // and interface bindings. A known bean only has its init data and interface names refreshed.
    // Example: mdo holds A and B, and the rebuilt data holds A, B and C; C is deployed, A and B
    // are refreshed, and the method returns true. A null mdo returns false. An exception is logged
    // and the hasNew value reached so far is returned. The finally block always clears the startup
    // context.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrAddEJBs(Object o, Set changedClasses, Object mdoObj, Object ejsContainerObj) {"
            + "  com.ibm.ws.metadata.ejb.ModuleInitData mdo = (com.ibm.ws.metadata.ejb.ModuleInitData) mdoObj;"
            + "  com.ibm.ejs.container.EJSContainer ejsContainer = this.container;" // dummy for
                                                                                   // compiler
            + "  if (mdo == null) {"
            + "     jrLogger.info(\"ModuleInitData was null, can't add EJB without MDI\");"
            + "    jrLogger.error(new RuntimeException(\"ModuleInitData was null, can't add EJB without MDI\"));"
            + "    return false;" + "  }"
            + "  com.ibm.websphere.csi.J2EEName modName = mdo.ivJ2EEName;"
            + "  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = getMMD(modName);"
            + "  boolean hasNew = false;" + "  Set existingBens = new HashSet();"
            + "  for (Iterator i = mdo.ivBeans.iterator(); i.hasNext(); ) {"
            + "    com.ibm.ws.metadata.ejb.BeanInitData bid = (com.ibm.ws.metadata.ejb.BeanInitData) i.next();"
            + "    existingBens.add(bid.ivJ2EEName);" + "  }  "

            + JrModuleInitDataImpl.class.getName() + " jmid = (" + JrModuleInitDataImpl.class.getName() + ") mdo;  "
            + JrModuleInitDataAdapter.class.getName() + " jmida = jmid.getJrModuleInitDataAdapter();  "
            + RebelStartupContext.class.getName() + ".setApplication(jmid.getRebelApplication());"
            + "  try {"
            + "    com.ibm.ws.metadata.ejb.ModuleInitData mdo2 = (com.ibm.ws.metadata.ejb.ModuleInitData) jmida.recreateModuleInitData(jmid);"
            + "    for (Iterator i = mdo2.ivBeans.iterator(); i.hasNext(); ) {"
            + "      com.ibm.ws.metadata.ejb.BeanInitData bid = (com.ibm.ws.metadata.ejb.BeanInitData) i.next();"
            + "      if (!existingBens.contains(bid.ivJ2EEName)) {"
            + "        hasNew = true;" + "        mdo.ivBeans.add(bid);"
            + "        com.ibm.ejs.container.BeanMetaData bmd = createBeanMetaData(bid ,mmd);"
            + "        if (mmd instanceof JrEJBModuleMetaData) {"
            + "          ((JrEJBModuleMetaData) mmd).jrIncrementEJBCount();"
            + "        }"
            + "        else {"
            + "          jrLogger.info(\"Module metadata is not instance of JrEJBModuleMetaData: \" + mmd.getClass().getName());"
            + "        }"
            + "        this.ivEJBMDOrchestrator.processEJBJarBindings(mdo, mmd);"
            + "        addHome(bmd);"
            + "        this.bindInterfaces(this.createNameSpaceBinder(mmd), bmd);"
            + "        jrLogger.echo(\"Deployed new EJB: \" + bmd.j2eeName);"
            + "      }"
            + "      else {"
            + "        com.ibm.ejs.container.BeanMetaData bmd = (com.ibm.ejs.container.BeanMetaData) mmd.ivBeanMetaDatas.get(bid.ivName);"
            + "        bmd.ivInitData = bid;" // initData reuse
            + "        bmd.homeInterfaceClassName = bid.ivRemoteHomeInterfaceName;"
            + "        bmd.localHomeInterfaceClassName = bid.ivLocalHomeInterfaceName;"
            + "        bmd.ivBusinessRemoteInterfaceClassNames = bid.ivRemoteBusinessInterfaceNames;"
            + "        bmd.ivBusinessLocalInterfaceClassNames = bid.ivLocalBusinessInterfaceNames;"
            + "      }"
            + "    }"
            + "  }" + "  catch (Exception e) {" + "    jrLogger.error(e);"
            + "  }" + "  finally {"
            + "    " + RebelStartupContext.class.getName() + ".setApplication(null);" + "  }" + "  return hasNew;" + "}", ctClass));

    // A task that is not a javax.ejb.Timer causes a ClassCastException here.
    ctClass.addMethod(CtMethod.make(
        "public void jrCancelTimer(Object task) {  ((javax.ejb.Timer) task).cancel();}",
        ctClass));

    // createPersistentAutomaticTimers is used when the class declares it. Otherwise
    // createAutomaticTimers must exist, or compiling jrCreateTimer fails.
    String timerMethodName = JavassistUtil.hasDeclaredMethod(ctClass, "createPersistentAutomaticTimers")
        ? "createPersistentAutomaticTimers" : "createAutomaticTimers";
    ctClass.addMethod(CtMethod.make("public void jrCreateTimer(String appName, String moduleName, List timerBeans) {  "
        + timerMethodName + "(appName, moduleName, timerBeans);" + "}", ctClass));

  }

  /**
   * insertAfter runs after each normal return, with $_ holding the returned metadata. Every module
   * metadata is therefore cached under its J2EE name, where getMMD in jrAddEJBs and removeMMD in
   * uninstall find it.
   */
  private void instrumentCreateModuleMetadata(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("createModuleMetaData").insertAfter(
        "com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = $_;"
            + "putMMD(mmd.getJ2EEName(), mmd);");
  }

}
