/*
 * Rewrites a GlassFish application descriptor class with Javassist so that it can refresh its
 * module descriptors in place. process makes the class implement JrApplication and its superclass
 * implement JrRootDeploymentDescriptor. It adds a static logger and hooks visit to save the
 * validator. It then generates a per-instance reloader and several descriptor-walking passes that
 * jrRefresh runs in a fixed order: clear, reload, restore, revalidate. Which descriptors each pass
 * reaches depends on the GlassFish generation detected from the class pool, so getCachingPolicy
 * keys cached bytecode on that same flag.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.JrClear;
import org.zeroturnaround.jrebel.core.glassfish.JrReinitialize;
import org.zeroturnaround.jrebel.core.glassfish.JrRestore;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrBundleDescriptor;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrRootDeploymentDescriptor;

public class ApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The imports must come first because the Javassist compiler resolves simple names such as
   * Logger, DescriptorVisitor and StopWatch against imported packages when each snippet is
   * compiled. The jrLogger field is added before saveValidator and addReloader because the code
   * they generate refers to it.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.deployment.common");

    ctClass.addInterface(cp.get(JrApplication.class.getName()));
    ctClass.getSuperclass().addInterface(cp.get(JrRootDeploymentDescriptor.class.getName()));

    ctClass.addField(CtField.make(
      "private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-Application\");", ctClass));

    saveValidator(cp, ctClass);
    addReloader(cp, ctClass);
  }

  private void saveValidator(ClassPool cp, CtClass ctClass) throws Exception {
    // The lookup needs the exact parameter type; if visit(DescriptorVisitor) is absent,
    // NotFoundException aborts the whole process call. The inserted instanceof test also skips a
    // null visitor, so jrSaveValidator only ever receives a real one.
    CtMethod visitMethod = ctClass.getDeclaredMethod("visit", cp.get(new String[] {"org.glassfish.deployment.common.DescriptorVisitor"}));
    visitMethod.insertBefore("{if ($1 instanceof DescriptorVisitor) {jrSaveValidator((DescriptorVisitor) $1);}}");
  }

  private void addReloader(ClassPool cp, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    // The field is transient, so it is not serialized; readResolve below recreates it after
    // deserialization.
    ctClass.addField(CtField.make("private transient " + GlassFishReloader.class.getName() + " __reloader;", ctClass));
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.core.glassfish");

    // Only constructors that call super get the hook. A constructor delegating through this(...)
    // reaches one of them anyway, so each instance creates exactly one reloader. insertAfter runs
    // it once the constructor body has finished.
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        c.insertAfter("__reloader = GlassFishReloader.create((" + JrApplication.class.getName() + ") this);");
      }
    }
    ctClass.addMethod(CtNewMethod
        .make("private Object readResolve() throws java.io.ObjectStreamException {"
            + "  __reloader = GlassFishReloader.create((" + JrApplication.class.getName() + ") this);"
            + "  return this;"
            + "}", ctClass));

    // Any exception from jrReinitialize is logged and swallowed, so one failing descriptor does
    // not stop the rest of the reload pass. The stopwatch is stopped in finally, and only if
    // createStopWatch returned one.
    ctClass.addMethod(CtNewMethod.make("private void jrReloadBundleDescriptor(" + JrReinitialize.class.getName() + " bundleDescriptor) {"
        + "  jrLogger.info(\"Reloading bundleDescriptor: \" + bundleDescriptor.getClass().getSimpleName());"
        + "  StopWatch sw = jrLogger.createStopWatch(\"refreshDescriptor\");"
        + "  try {"
        + "    bundleDescriptor.jrReinitialize();"
        + "  }"
        + "  catch (Exception e) {"
        + "    jrLogger.errorEcho(e);"
        + "  }"
        + "  finally {"
        + "    if (sw != null) sw.stop();"
        + "  }"
        + "}", ctClass));

    // The overload on Descriptor is the one the generated passes call; the cast to JrReinitialize
    // makes Javassist pick the overload above. A descriptor whose toString throws is logged by its
    // class name instead, and a null descriptor is logged as null.
    ctClass.addMethod(CtNewMethod.make("private void jrReloadBundleDescriptor(Descriptor bundleDescriptor) {"
        + "  if (bundleDescriptor instanceof " + JrReinitialize.class.getName() + ") {"
        + "    jrReloadBundleDescriptor((" + JrReinitialize.class.getName() + ") bundleDescriptor);"
        + "  }"
        + "  else {"
        + "    String s = null;"
        + "    if (bundleDescriptor != null) {"
        + "      try {"
        + "        s = bundleDescriptor.toString();"
        + "      }"
        + "      catch (Exception e) {"
        + "        s = bundleDescriptor.getClass().getName();"
        + "      }"
        + "    }"
        + "    jrLogger.warn(\"descriptor {} doesn't implement JrReinitialize interface\", s); "
        + "  }"
        + "}", ctClass));

    // Generates jrReloadAllDescriptors, which feeds every reachable descriptor to
    // jrReloadBundleDescriptor(Descriptor).
    doWithAllDescriptors(cp, ctClass, "jrReloadAllDescriptors", "jrReloadBundleDescriptor");

    // Descriptors that do not implement JrClear are skipped silently, unlike the reload and
    // validate passes, which log a warning.
    ctClass.addMethod(CtNewMethod.make("private void jrClearBundleDescriptor(Descriptor bundleDescriptor) {"
        + "  if (bundleDescriptor instanceof " + JrClear.class.getName() + ") {"
        + "    ((" + JrClear.class.getName() + ") bundleDescriptor).jrClear();"
        + "  }"
        + "}", ctClass));
    doWithAllDescriptors(cp, ctClass, "jrClearDescriptors", "jrClearBundleDescriptor");

    ctClass.addMethod(CtNewMethod.make("private void jrRestoreBundleDescriptor(Descriptor bundleDescriptor) {"
        + "  if (bundleDescriptor instanceof " + JrRestore.class.getName() + ") {"
        + "    ((" + JrRestore.class.getName() + ") bundleDescriptor).jrRestore();"
        + "  }"
        + "}", ctClass));
    doWithAllDescriptors(cp, ctClass, "jrRestoreDescriptors", "jrRestoreBundleDescriptor");

    // Descriptors that do not implement JrBundleDescriptor are logged with their class and left
    // unvalidated.
    ctClass.addMethod(CtNewMethod.make("private void jrValidateBundleDescriptor(Descriptor bundleDescriptor) {"
        + "  if (bundleDescriptor instanceof " + JrBundleDescriptor.class.getName() + ") {"
        + "    ((" + JrBundleDescriptor.class.getName() + ") bundleDescriptor).jrRevalidate();"
        + "  }"
        + "  else {"
        + "    jrLogger.warn(\"descriptor {} doesn't implement JrBundleDescriptor interface\", bundleDescriptor.getClass()); "
        + "  }"
        + "}", ctClass));
    doWithAllDescriptors(cp, ctClass, "jrRevalidateAllDescriptors", "jrValidateBundleDescriptor");

    // Each pass catches its own exceptions inside the generated loop, so a failure in clearing
    // still lets reload, restore and revalidate run. sw.stop in finally ends the timing even if a
    // pass throws.
    ctClass.addMethod(CtNewMethod.make("public void jrRefresh() {"
      + "  StopWatch sw = jrLogger.createStopWatch(\"Application#jrRefresh\");"
      + "  try {"
      + "    jrClearDescriptors();"
      + "    jrReloadAllDescriptors();"
      + "    jrRestoreDescriptors();"
      + "    jrRevalidateAllDescriptors();"
      + "  } finally {"
      + "    sw.stop();"
      + "  }"
      + "}", ctClass));
  }

  /**
   * Generates a no-argument method that walks the class's modules field and acts on each module
   * whose getDescriptor() is a BundleDescriptor. On GlassFish 2 only the bundle descriptor itself
   * is passed. Otherwise, the web services (before 3.1), then each extension that is a Descriptor,
   * then the bundle descriptor are passed. For example, a 3.0 module with two extensions gives
   * four calls: webservices, ext1, ext2, bundle. A single try around the whole loop means one
   * exception skips the remaining modules for that pass.
   */
  private void doWithAllDescriptors(ClassPool cp, CtClass ctClass, String methodName, String calledMethodName) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod
        .make("private void " + methodName + "() {"
            + "  try {"
            + "    Iterator moduleIterator = modules.iterator();"
            + "    while (moduleIterator.hasNext()) {"
            + "      ModuleDescriptor module = (ModuleDescriptor) moduleIterator.next();"
            + "      Object descriptor = module.getDescriptor();"
            + "      if (descriptor instanceof BundleDescriptor) {"
            + "        BundleDescriptor bundleDescriptor = (BundleDescriptor) descriptor;"
            + (isGlassFish2(cp) ? ""
                : (""
                + "        " + doWithWebServices(ctClass, calledMethodName)
                + "        Iterator extensionIterator = bundleDescriptor.getExtensionsDescriptors().iterator();"
                + "        while (extensionIterator.hasNext()) {"
                + "          Object extensionDescriptor = extensionIterator.next();"
                + "          if (extensionDescriptor instanceof Descriptor) {"
                + "             " + calledMethodName +  "((Descriptor) extensionDescriptor);"
                + "          }"
                + "        }"))
                + "        " + calledMethodName +  "(bundleDescriptor);"
            + "      }"
            + "    }"
            + "  }"
            + "  catch (Exception e) {"
            + "    jrLogger.errorEcho(e);"
            + "  }"
            + "}", ctClass));
  }
  
  /**
   * The returned call ends with "; " because it is spliced directly into the generated source; the
   * empty string adds nothing.
   */
  private String doWithWebServices(CtClass appClass, String calledMethodName) {
    if (isGlassFish31OrNewer(appClass))
      return "";
    else
      return calledMethodName + "(bundleDescriptor.getWebServices()); ";
  }

  /**
   * The 3.1 check rests only on whether the application class declares a field named wlModules.
   */
  private boolean isGlassFish31OrNewer(CtClass appClass) {
    return JavassistUtil.hasDeclaredField(appClass, "wlModules");
  }
  
  /**
   * RootDeploymentDescriptor is looked up first in its older package, then in the newer one. If
   * that second lookup fails, or the class lacks getExtensionsDescriptors, the NotFoundException
   * marks the server as GlassFish 2.
   */
  private boolean isGlassFish2(ClassPool cp) {
    boolean isGlassFish2 = false;
    try {
      CtClass rddClass = cp.getOrNull("com.sun.enterprise.deployment.RootDeploymentDescriptor");
      if (rddClass == null) {
        rddClass = cp.get("org.glassfish.deployment.common.RootDeploymentDescriptor");
      }
      rddClass.getDeclaredMethod("getExtensionsDescriptors");
    }
    catch (NotFoundException e) {
      isGlassFish2 = true;
    }
    return isGlassFish2;
  }

  /**
   * Cached output is keyed on the GlassFish 2 flag, so bytecode generated with the extension loop
   * is not reused where that loop is left out, and vice versa.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(isGlassFish2(cp));
  }
}
