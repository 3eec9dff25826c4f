/*
 * Turns a reference-context class into a class-reload listener whose cached injection data can be
 * rebuilt on demand. Each instance registers itself from its constructors. onClassEvent drops the
 * reloaded class from ivInjectionTargetMap and sets jrDirty. Before getInjectionTargets runs,
 * jrScanForEJBChanges reruns process() when the instance is dirty, or when a scan of the input
 * components reports new EJBs if Feature_AddEjb is on. It checks at most once per check interval.
 * The process method is edited so its clear calls are removed. jrDirty and jrLastCheck are shared
 * by the two added synchronized methods.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;

public class ReferenceContextImplCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source strings use short names such as Logger,
    // ConfigurationFactory, ReloaderFactory, WeakUtil, MiscUtil, StopWatch and
    // ComponentNameSpaceConfiguration.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));
    // The interval is read once, when the instrumented class initialises, so later configuration
    // changes do not affect it.
    ctClass.addField(CtField.make("private static final int JR_CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
    // Starting at 0 makes the first jrScanForEJBChanges call always pass the interval check.
    ctClass.addField(CtField.make("private volatile long jrLastCheck = 0L;", ctClass));
    // Set by onClassEvent and cleared only after process() has run again; both methods synchronize
    // on the instance.
    ctClass.addField(CtField.make("private boolean jrDirty = false;", ctClass));
    implementClassEventListener(ctClass, cp);

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Only constructors that call super() get the registration, so a constructor delegating
      // through this(...) does not register the same instance twice.
      if (constructor.callsSuper()) {
        constructor.insertAfter("{" +
                " ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));" +
                "}");
      }
    }

    ctClass.getDeclaredMethod("process").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every call named clear inside process is dropped, whatever its receiver, so a rerun of
        // process keeps the collections those calls would have emptied.
        if(m.getMethodName().equals("clear")) {
          m.replace("");
        }
      }
    });

    // A static stub that returns false is added to EJBContainerImpl, so the generated scan below
    // compiles against a method that exists.
    CtClass EJBContainerImpl = cp.get("com.ibm.ws.runtime.component.EJBContainerImpl");
    EJBContainerImpl.addMethod(CtNewMethod.make("public static boolean jrScanForNewEJBsOnInstance(Object mdoObj) {" +
            " return false;" +
            "}", EJBContainerImpl));

    // Example: with an interval of 3000 and jrLastCheck at 10000, a call at 12000 returns at once,
    // because 13000 > 12000. jrLastCheck is updated only after the try block completes, so when
    // process() throws, the next call scans again. Feature_AddEjb is read while the class is
    // transformed, and it decides which condition gets compiled. A component whose lookup throws
    // is logged and skipped, and the remaining components are still checked.
    ctClass.addMethod(CtNewMethod.make("public synchronized void jrScanForEJBChanges() {" +
            " if (jrLastCheck + JR_CHECK_INTERVAL > System.currentTimeMillis()) {" +
            "   return;" +
            " }" +
            " if (jrLogger.isEnabled()) " +
            "    jrLogger.log(\"Starting to scan new EJBs on \"+MiscUtil.identityToString($0));" +
            " StopWatch sw = jrLogger.createStopWatch(\"ReferenceContextEJBScan\");" +
            " try {" +
            (WebspherePlugin.Feature_AddEjb ? "   boolean hasNew = false;" +
            "   for (int componentIndex = 0; componentIndex < this.ivInputComponents.size(); componentIndex++) {" +
            "     try{" +
            "       ComponentNameSpaceConfiguration compNSConfig = (ComponentNameSpaceConfiguration)this.ivInputComponents.get(componentIndex);" +
            "       if (compNSConfig.getModuleMetaData() instanceof com.ibm.ejs.csi.EJBModuleMetaDataImpl) {" +
            "         hasNew |= com.ibm.ws.runtime.component.EJBContainerImpl.jrScanForNewEJBsOnInstance( ((com.ibm.ejs.csi.EJBModuleMetaDataImpl)compNSConfig.getModuleMetaData()).ivMDO);" +
            "       }" +
            "     } catch (Exception e) {" +
            "       if (jrLogger.isEnabled())" +
            "         jrLogger.error(e);" +
            "     }" +
            "   }" +
            "   if (hasNew || jrDirty) {" : " if (jrDirty) {") +
            "     isAlreadyProcessed = false;" +
            "     process();" +
            "     jrDirty=false;" +
            "   }" +
            " }" +
            " finally {" +
            "   if (sw != null) {" +
            "     sw.stop();" +
            "   }" +
            " }" +
            " jrLastCheck = System.currentTimeMillis();" +
            "}", ctClass));

    // Running the scan first means callers of getInjectionTargets see targets rebuilt after any
    // reload that marked this instance dirty.
    ctClass.getDeclaredMethod("getInjectionTargets").insertBefore("jrScanForEJBChanges();");
  }

  /**
   * Filled on first use by classForName and then reused.
   */
  static Class classEventListenerClass;
  private void implementClassEventListener(CtClass ctClass, ClassPool cp) throws Exception {
    // The interface is added through the class pool by the name of the loaded ClassEventListener
    // class.
    ctClass.addInterface(cp.get((classEventListenerClass == null ? classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass).getName()));
    // A fixed priority of 1, while the annotation helper listener uses -1.
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
            "  return 1;" +
            "}", ctClass));
    // eventType is ignored. Only a class that is a key of ivInjectionTargetMap has an effect, and
    // the rebuild is deferred to the next getInjectionTargets call.
    ctClass.addMethod(CtNewMethod.make("public synchronized void onClassEvent(int eventType, Class klass) {" +
            " if (ivInjectionTargetMap.containsKey(klass)) {" +
            "   if (jrLogger.isEnabled()) " +
            "      jrLogger.log(\"re-process \"+MiscUtil.identityToString(this)+\" becasue of \"+klass);" +
            "   ivInjectionTargetMap.remove(klass);" +
            "   jrDirty = true;" +
            " }" +
            "}", ctClass));
  }
  /**
   * The checked ClassNotFoundException is rethrown as a NoClassDefFoundError with the original
   * exception as its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
