/*
 * Turns ReferenceContextImpl into a reload-aware context. Once given a RebelApplication, it
 * registers with that application's reloader. onEjbReload then drops cached injection targets of
 * classes assignable to a reloaded class and calls reinitialize. reinitialize re-runs process()
 * when targets were dropped or a cached module has new beans; otherwise it re-notifies the
 * injection metadata listeners with the last stored configuration. process() loses its clear()
 * calls so a rerun keeps collected state. getInjectionTargets caches each privileged lookup and
 * lets fresh targets compare themselves with the dropped ones.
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
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.common.MutableRebelApplicationHolder;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;

/**
 * ReferenceContextImplCBP does the following tasks:<ul>
 *
 * <li>Makes ReferenceContextImpl a WasReloadListener and a MutableRebelApplicationHolder
 *
 * <li>Adds reinitialize() that re-processes the context when new beans appear or injection targets
 * depend on reloaded classes
 * </li></ul>
 */
public class ReferenceContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * All imports come first because every source string below names its types by simple name.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");

    cp.importPackage("com.ibm.ejs.csi");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("com.ibm.ws.ejbcontainer.runtime");
    cp.importPackage("com.ibm.ws.runtime.deploy");
    cp.importPackage("com.ibm.ws.runtime.metadata");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    cp.importPackage("org.zeroturnaround.jrebel.websphere");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.ejb");

    cp.importPackage(RebelApplication.class.getName());
    cp.importPackage(RebelApplicationHolder.class.getName());

    // jrDirty is set when a reload drops cached targets and cleared after a re-process.
    // oldIvInjectionTargetMap keeps the dropped arrays by class until getInjectionTargets sees
    // that class again. lastMasterCfg holds the configuration last passed to the listeners.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));
    ctClass.addField(CtField.make("private boolean jrDirty = false;", ctClass));
    ctClass.addField(CtField.make("private Map oldIvInjectionTargetMap = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private volatile ComponentNameSpaceConfiguration lastMasterCfg = null;", ctClass));

    ctClass.addInterface(cp.get(WasReloadListener.class.getName()));

    implementHolder(cp, ctClass);


    // removes all "clear()" calls within "process()", so that re-processing keeps the collected state
    ctClass.getDeclaredMethod("process").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches by name alone, so a clear() on any receiver inside process() is removed.
        if (m.getMethodName().equals("clear")) {
          m.replace("");
        }
      }
    });


    // The capture goes into processImpl when the class declares it, otherwise into process.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "processImpl")) {
      storeMasterConfig(ctClass.getDeclaredMethod("processImpl"));
    } else {
      storeMasterConfig(ctClass.getDeclaredMethod("process"));
    }

    // The order of these steps matters because each compiled method must find the fields and
    // methods it uses: hasNewBeans needs rebelApplication and moduleCache, reinitialize calls
    // jrSetNeedsReconfigure, and onEjbReload calls reinitialize.
    implementModuleCache(cp, ctClass);

    implementJrReferenceContextImpl(cp, ctClass);

    implementReinitialize(ctClass);

    implementWasReloadListener(ctClass, cp);


    // let new injection targets compare themselves with the ones dropped on reload
    CtMethod getInjectionTargets = ctClass.getDeclaredMethod("getInjectionTargets");

    // After a normal return, if $1 had targets dropped on reload, each JrInjectionTargetField in
    // the new array $_ receives the old value through jrCheckDirty. The old entry is then removed,
    // so the check happens once per drop.
    getInjectionTargets.insertAfter(
        "Object old = oldIvInjectionTargetMap.get($1);" +
        "if (old != null) { " +
        "  for (int i = 0; i < $_.length; i++) { " +
        "    if ($_[i] instanceof JrInjectionTargetField) { " +
        "      ((JrInjectionTargetField)$_[i]).jrCheckDirty(old); " +
        "    } " +
        "  } " +
        "  oldIvInjectionTargetMap.remove($1); " +
        "}");

    // Must precede the instrument call below, whose replacement code refers to jrTargetClass.
    JavassistUtil.addLocalForParameter(getInjectionTargets, 1, "jrTargetClass");

    // cache the privileged lookup result by target class
    getInjectionTargets.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Each doPrivileged result still goes back to the caller and is also cached in
        // ivInjectionTargetMap under jrTargetClass; markInjectionTargets later prunes that map.
        if ("doPrivileged".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" +
                    "this.ivInjectionTargetMap.put(jrTargetClass, $_);");
        }
      }
    });


  }


  /*
   * Makes ReferenceContextImpl a MutableRebelApplicationHolder. Setting a non-null
   * RebelApplication registers this context at the application's reloader.
   *
   * @see RebelApplicationHolder
   */
  private void implementHolder(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {

    // ReferenceContextImpl to be Holder
    ctClass.addInterface(cp.get(MutableRebelApplicationHolder.class.getName()));

    // ReferenceContextImpl has RebelApplication
    ctClass.addField(CtField.make("private volatile RebelApplication rebelApplication;", ctClass));

    // Implements RebelApplicationHolder.getRebelApplication
    ctClass.addMethod(CtMethod.make(
          "public RebelApplication getRebelApplication() { \n" +
          " return rebelApplication; \n" +
          "}",
    ctClass));

    // A null argument is ignored and the current application is kept. Each non-null call stores
    // the application and registers this context with its reloader again.
    ctClass.addMethod(CtMethod.make(
          "public void setRebelApplication(RebelApplication application) { \n" +
          " if (application != null) { \n" +
          "   rebelApplication = application; \n" +
          "   rebelApplication.getReloader().registerReferenceContext(this); \n" +
          " } \n" +
          "}",
    ctClass));
  }

  /**
   * Stores the last "ComponentNameSpaceConfiguration" passed to "notifyInjectionMetaDataListeners",
   * so that reinitialize() can notify the listeners again without re-processing.
   */
  private void storeMasterConfig(CtMethod method) throws CannotCompileException, NotFoundException {
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("notifyInjectionMetaDataListeners".equals(m.getMethodName())) {
          // $2 is the configuration argument. It is saved before $proceed, so it is kept even if a
          // listener throws, and each later call overwrites it.
          m.replace("lastMasterCfg = $2;" +
                    "$_ = $proceed($$);");
        }
      }
    });
  }

  /**
   * Keeps a cache of the module metadata of everything added to this context.
   * The cache is used to look for new beans on reload.
   */
  private void implementModuleCache(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // keep cache of configured deployment input
    ctClass.addField(CtField.make("private final Set moduleCache = Collections.synchronizedSet(new HashSet());", ctClass));

    final CtMethod add;
    // With an ivProviders field, add takes a ComponentNameSpaceConfigurationProvider; otherwise it
    // takes a ComponentNameSpaceConfiguration. A getMMD overload is compiled for whichever exists,
    // so the single insertBefore below fits both.
    if (JavassistUtil.hasDeclaredField(ctClass, "ivProviders")) {
      add = ctClass.getDeclaredMethod("add", cp.get(new String[] {
          "com.ibm.wsspi.injectionengine.ComponentNameSpaceConfigurationProvider"
      }));

      ctClass.addMethod(CtMethod.make(
            "private Object getMMD(ComponentNameSpaceConfigurationProvider provider) { \n" +
            " if ($1 instanceof " + JrComponentNameSpaceConfigurationProvider.class.getName() + ") { \n" +
            "   return ((" + JrComponentNameSpaceConfigurationProvider.class.getName() + ") $1).jrGetModuleMetaData(); \n" +
            " } else { \n" +
            "   return $1.getComponentNameSpaceConfiguration().getModuleMetaData(); \n" +
            " } \n" +
            "}",
            ctClass));
    } else {
      add = ctClass.getDeclaredMethod("add", cp.get(new String[] {
          "com.ibm.wsspi.injectionengine.ComponentNameSpaceConfiguration"
      }));

      ctClass.addMethod(CtMethod.make(
            "private Object getMMD(ComponentNameSpaceConfiguration provider) { \n" +
            " return $1.getModuleMetaData(); \n" +
            "}",
            ctClass));
    }

    // Runs before the original add body, so the metadata is cached even if add throws. The
    // synchronized HashSet keeps one entry per equal metadata object.
    add.insertBefore("moduleCache.add(getMMD($1));");
  }

  /**
   * Adds hasNewBeans() and reinitialize().
   */
  private void implementReinitialize(CtClass ctClass) throws CannotCompileException, NotFoundException {

    //  - first method asks the reloader whether any cached module has new beans
    //
    ctClass.addMethod(CtMethod.make(
        "private boolean hasNewBeans() { \n" +
        " if (rebelApplication == null || rebelApplication.getReloader() == null) \n" +
        "    return false; \n" +
        " boolean hasNew = false; \n" +
        " EJBReloader er = rebelApplication.getReloader(); \n" +
        " for (Iterator it = moduleCache.iterator(); it.hasNext(); ) { \n" +
        "   hasNew |= er.hasNewBeans(it.next()); \n" +
        " } \n" +
        " return hasNew; \n" +
        "}", ctClass));


      //  - second one re-processes the context when needed, otherwise re-notifies listeners with the last config

    ctClass.addMethod(CtNewMethod.make(
        "private void reinitialize() { \n" +
        " jrLogger.info(\"Starting to add new EJBs in \" + MiscUtil.identityToString($0));" +
        " boolean hasNew = hasNewBeans(); \n" +
        " jrLogger.info(\"ReferenceContext hasNew=\" + hasNew + \", jrDirty=\" + jrDirty); \n" +
        " if (hasNew || jrDirty) {\n"+
        "   isAlreadyProcessed = false; \n" +
        "   process(); \n" +
        "   jrDirty = false; \n" +
        "   jrSetNeedsReconfigure(true); \n" +
        " } else if (lastMasterCfg != null) { \n" +
        "   ivInjectionEngine.notifyInjectionMetaDataListeners(this, lastMasterCfg); \n" +
        " } \n" +
        "}", ctClass));
  }

  /**
   * markInjectionTargets copies the keys into a list so it can remove from ivInjectionTargetMap
   * while looping. Reloading Base with cached keys Base, Sub extends Base and Other moves the Base
   * and Sub arrays into oldIvInjectionTargetMap, sets jrDirty and leaves Other. A null cached
   * value is removed without setting jrDirty.
   */
  private void implementWasReloadListener(CtClass ctClass, ClassPool cp) throws Exception {

    // drops cached injection targets of classes assignable to the reloaded class and marks the context dirty
    ctClass.addMethod(CtNewMethod.make(
      "private void markInjectionTargets(Class klass) { \n" +
      " Collection keys = new ArrayList(ivInjectionTargetMap.keySet()); \n" +
      " for (Iterator i = keys.iterator(); i.hasNext(); ) { \n" +
      "   Class c = (Class) i.next(); \n" +

      "   if (klass.isAssignableFrom(c)) { \n" +
      "     Object injectionTargets = ivInjectionTargetMap.remove(c); \n" +
      "     if (injectionTargets != null) { \n" +
      "       jrLogger.info(\"re-process \" + MiscUtil.identityToString(this) + \" because of \" + c + \" depends on changed \" + klass); \n" +
      "       oldIvInjectionTargetMap.put(c, injectionTargets); \n" +
      "       jrDirty = true; \n" +
      "     } \n" +
      "   } \n" +
      " } \n" +

      "}", ctClass));

    // All reloaded classes are marked before reinitialize runs, so jrDirty covers the whole set.
    // hasNewBeans returns false when there is no application or reloader; otherwise it asks about
    // every cached module, since |= does not short-circuit. After a re-process, jrNeedsReconfigure
    // is set true. The stop watch stops in finally even if reinitialize throws.
    ctClass.addMethod(CtMethod.make(
      "public void onEjbReload(Set reloadedClasses) throws Exception { \n" +
      " for (Iterator it = reloadedClasses.iterator(); it.hasNext(); ) { \n" +
      "   markInjectionTargets((Class) it.next()); \n" +
      " } \n" +

      "  StopWatch sw = jrLogger.createStopWatch(\"ReferenceContextImpl#reinitialize\");\n" +
      "  try {\n" +
      "    reinitialize();\n" +
      "  }\n" +
      "  finally {\n" +
      "    sw.stop();\n" +
      "  }\n" +

      "}", ctClass));
  }


  /**
   * Adds JrReferenceContextImpl  interface.
   * @see JrReferenceContextImpl
   */
  private void implementJrReferenceContextImpl(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // addEJBModuleMetaDataImpl lets callers put metadata into moduleCache without going through
    // add, so hasNewBeans checks it too.
    ctClass.addInterface(cp.get(JrReferenceContextImpl.class.getName()));

    ctClass.addMethod(CtMethod.make(
            "public void addEJBModuleMetaDataImpl(Object o) { \n" +
            " moduleCache.add(o); \n" +
            "}", ctClass));

    // Starts false and is set true by reinitialize after a re-process; nothing in this class sets
    // it back.
    ctClass.addField(CtField.make("private boolean jrNeedsReconfigure = false;", ctClass));
    ctClass.addMethod(CtMethod.make(
        "public void jrSetNeedsReconfigure(boolean b) { \n" +
        " jrNeedsReconfigure = b; \n" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make("public boolean jrNeedsReconfigure() { return jrNeedsReconfigure; }", ctClass));

    // remember the component namespace config per bmd, so a refreshed one replaces the old entry


    String nsConfigField = JavassistUtil.hasDeclaredField(ctClass, "ivInputComponents") ? "ivInputComponents" : "ivProviders";

    // Keys compare by reference, so equal but distinct bmd objects keep separate configs.
    ctClass.addField(CtField.make("private final Map bmdToCompNSConfig = new IdentityHashMap();", ctClass));
    ctClass.addMethod(CtMethod.make(
          "public void afterBMDInit(Object bmd, Object compNSConfig) { \n" +
          " bmdToCompNSConfig.put(bmd, compNSConfig); \n" +
          "}", ctClass));
    // Works on ivInputComponents when declared, otherwise ivProviders. The new config takes the
    // old one's place, found by equals; if the old one is not in the list, the new config goes to
    // the front. For example, [A, B] with old B becomes [A, C], and with old not found it becomes
    // [C, A, B]. isAlreadyProcessed is cleared, as reinitialize also does before process().
    ctClass.addMethod(CtMethod.make(
          "public void afterBMDRefresh(Object bmd, Object compNSConfig) { \n" +
          " isAlreadyProcessed = false; \n" +
          " Object old = bmdToCompNSConfig.put(bmd, compNSConfig); \n" +
          " int pos = " + nsConfigField + ".indexOf(old); \n" +
          " if (pos != -1) { \n" +
          "   " + nsConfigField + ".set(pos, compNSConfig); \n" +
          " } else { \n" +
          "   " + nsConfigField + ".add(0, compNSConfig); \n" +
          " } \n" +
          "}", ctClass));
  }

}
