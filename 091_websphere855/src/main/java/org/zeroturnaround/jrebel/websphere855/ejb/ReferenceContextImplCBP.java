/*
 * Makes the reference context rerun its own process() after relevant classes reload or newly
 * deployed EJBs are found. Each instance registers as a class reload listener. A reload of a class
 * found in ivInjectionTargetMap removes that entry and sets jrDirty. Before each
 * getInjectionTargets call, the added jrReinitialize method checks at most once per check interval
 * whether reprocessing is needed. If it is, it clears isAlreadyProcessed and runs process() again.
 * The calls to clear inside process are removed, so a rerun adds to the existing state instead of
 * starting empty.
 */
package org.zeroturnaround.jrebel.websphere855.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.generic.Reinitializer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere855.Websphere855Plugin;

public class ReferenceContextImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // These package imports let the generated field, constructor and method sources use simple
    // names such as Logger, StopWatch and ComponentNameSpaceConfigurationProvider.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("com.ibm.ws.ejbcontainer.runtime");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // added
    cc.addField(CtField.make(
                  "private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere855-EJB\");", cc));
    // The interval is read once, when the transformed class is initialized, so later configuration
    // changes do not affect it.
    cc.addField(CtField.make(
                  "private static final int JR_CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", cc));
    // This field starts at construction time, so the first scan can happen only after one full
    // interval has passed. It is volatile because it is written at the end of jrReinitialize.
    cc.addField(CtField.make(
                  "private volatile long jrLastCheck = System.currentTimeMillis();", cc));
    // jrDirty is written in onClassEvent and read and reset in jrReinitialize. Both methods are
    // synchronized on the instance, so they see each other's updates.
    cc.addField(CtField.make(
                  "private boolean jrDirty = false;", cc));

    implementClassEventListener(cc, cp);

    // add the jrEvent when class object change
    CtConstructor[] constructors = cc.getConstructors();

    for (int x = 0; x < constructors.length; x++) {
      CtConstructor instructor = constructors[x];

      // Registration happens only in constructors that call super. A constructor that delegates to
      // this(...) therefore does not add a second listener for the same instance.
      if (instructor.callsSuper()) {
        instructor
        .insertAfter("{" +
                     "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));" +
                     "}");
      }
    }

    CtMethod meth = cc.getDeclaredMethod("process");
    // Every call to a method named clear inside process is replaced with an empty statement. This
    // keeps collections that an earlier run filled, so a rerun of process() adds to them.
    meth.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("clear")) {
          m.replace("");
        }
      }
    });

    CtClass EJBContainerImpl = cp.get("com.ibm.ws.runtime.component.EJBContainerImpl");
    // These two static helpers are added to EJBContainerImpl for the scan loop below. As added
    // here, both return false, so with these bodies a rescan is triggered only by jrDirty.
    EJBContainerImpl.addMethod(CtNewMethod.make(
                                 "public static boolean jrScanForNewEJBsOnInstance(Object mdoObj)" +
                                 " {" +
                                 "  return false;" +
                                 "}",
                                 EJBContainerImpl));

    EJBContainerImpl.addMethod(CtNewMethod.make(
                                 "public static boolean jrScanSpecialForNewEJBsOnInstance(Object mdoObj)" +
                                 " {" +
                                 "  return false;" +
                                 "}",
                                 EJBContainerImpl));

    // Implements the method declared by ReferenceContextCBP by returning the ivProviders list
    // itself.
    cc.addMethod(CtNewMethod.make(
                   "public List jrGetComponentNameSpaceConfigurationProviders() " +
                   " { "  +
                   "  return ivProviders; " +
                   "}",
                   cc));

    cc.addInterface(cp.get(Reinitializer.class.getName()));

    StringBuffer newLine = new StringBuffer();
    // The check throttles scans. For example, with an interval of 3000 and a last check at 10000,
    // any call before 13000 returns at once. jrLastCheck is updated only after the try/finally
    // completes normally, so an exception from process() leaves the old timestamp in place.
    newLine.append("public synchronized void jrReinitialize() {")
      // condition
      .append("  if (jrLastCheck + JR_CHECK_INTERVAL > System.currentTimeMillis()) {")
      .append("    return;")
      .append("  }")

      .append("  jrLogger.info(\"Starting to scan new EJBs on '{}'\"," +
              "MiscUtil.identityToString($0));")
      .append("  StopWatch sw = jrLogger.createStopWatch(\"ReferenceContextEJBScan\");")
      .append("  try {");

    // With the add-EJB feature on, each provider is inspected. Providers of a type other than
    // ComponentNameSpaceConfigurationProviderImpl are scanned through module metadata, and only
    // when their EJB application has already started. The other providers are scanned through
    // their ivBMD field, read by reflection.
    if (Websphere855Plugin.Feature_AddEjb) {
      newLine.append("    boolean hasNew = false;")

        // for each refrence object check if there anything new
        .append("    for (int componentIndex = 0; componentIndex < this.ivProviders.size(); componentIndex++) {")
        .append("      try{")
        .append("        ComponentNameSpaceConfigurationProvider provider = (ComponentNameSpaceConfigurationProvider)this.ivProviders.get(componentIndex);")

        // if condition
        .append("         if (!(provider instanceof ComponentNameSpaceConfigurationProviderImpl)) {");

      newLine.append("          ComponentNameSpaceConfiguration compNSConfig = provider.getComponentNameSpaceConfiguration();")
        // if condition
        .append("          if (compNSConfig.getModuleMetaData() instanceof com.ibm.ejs.csi.EJBModuleMetaDataImpl " +
                "&& ((com.ibm.ejs.csi.EJBModuleMetaDataImpl)compNSConfig.getModuleMetaData()).getEJBApplicationMetaData().isStarted()) {");

      // The |= operator makes hasNew true as soon as any provider reports something new. An
      // exception for one provider is only logged, and the loop goes on to the next provider.
      newLine.append("            hasNew |= com.ibm.ws.runtime.component.EJBContainerImpl." +
                     "jrScanForNewEJBsOnInstance( " +
                     "((com.ibm.ejs.csi.EJBModuleMetaDataImpl)compNSConfig.getModuleMetaData()).ivInitData);" +
                     "          }")

        // else condition
        .append("        } else {") ;

      newLine.append("          hasNew |= com.ibm.ws.runtime.component.EJBContainerImpl." +
                     "jrScanSpecialForNewEJBsOnInstance(ReflectionUtil.getFieldValue(provider, \"ivBMD\"));")
        .append("        }")
        .append("      } catch (Exception e) {")
        .append("        if (jrLogger.isEnabled())")
        .append("          jrLogger.error(e);")
        .append("      }")
        .append("    }")

        // if for reprocessing
        .append("    if (hasNew || jrDirty) {")

        .append("      jrLogger.info(\"Found something for process (\" + hasNew + \" || \" + jrDirty + \")\");");

    } else {
      newLine.append("  if (jrDirty) {")
        .append("      jrLogger.info(\"Found something for process \" + jrDirty);");
    }

    // Resetting isAlreadyProcessed lets process() run again. jrDirty is cleared only after
    // process() returns, so a failed run leaves the flag set for the next check.
    newLine.append("      isAlreadyProcessed = false;")
      .append("      process();")
      .append("      jrDirty=false;")
      .append("    }")
      .append("  }")
      .append("  finally {")
      .append("    if (sw != null) {")
      .append("      sw.stop();")
      .append("    }")
      .append("  }")
      .append("  jrLastCheck = System.currentTimeMillis();")
      .append("}");

    cc.addMethod(CtNewMethod.make(newLine.toString(), cc));

    CtMethod ctMeth = cc.getDeclaredMethod("getInjectionTargets");
    // Every injection-target lookup first runs jrReinitialize, which usually returns at once
    // because of the interval check.
    ctMeth.insertBefore("jrReinitialize();");
  }

  /**
   * onClassEvent reacts only to classes that are keys in ivInjectionTargetMap. It drops their
   * stale entry and marks the context for reprocessing. Other reloaded classes are ignored.
   */
  private void implementClassEventListener(CtClass cc, ClassPool cp) throws Exception {
    cc.addInterface(cp.get(ClassEventListener.class.getName()));
    cc.addMethod(CtNewMethod.make("public int priority() { " +
                                  "  return 1200;" +
                                  "}", cc));
    cc.addMethod(CtNewMethod.make("public synchronized void onClassEvent(int eventType, Class klass) {" +
                                  "  if (ivInjectionTargetMap.containsKey(klass)) {" +
                                  "    if (jrLogger.isEnabled()) " +
                                  "      jrLogger.log(\"re-process \"+MiscUtil.identityToString(this)+\" because of \"+klass);" +
                                  "    ivInjectionTargetMap.remove(klass);" +
                                  "    jrDirty = true;" +
                                  "  }" +
                                  "}", cc));
  }

}
