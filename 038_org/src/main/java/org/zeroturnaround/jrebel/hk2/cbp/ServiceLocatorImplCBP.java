/*
 * Turns the HK2 service locator implementation into a reload-aware JrServiceLocator. It adds a
 * per-instance reloader field with a getter, and a rerife(Class) method that reifies the
 * descriptor for a class again. It also adds hooks that pass reified descriptors and the results
 * of addConfigurationInternal to the reloader. Exceptions from internalGetService are logged and
 * rethrown, constructors report the bundle version, and shutdown is logged. As the last step,
 * every public declared method gets a leading reload check.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import java.lang.reflect.Modifier;

import org.jvnet.hk2.internal.DynamicConfigurationImpl;
import org.jvnet.hk2.internal.JrServiceLocator;
import org.jvnet.hk2.internal.JrServiceLocatorReloader;
import org.jvnet.hk2.internal.JrSystemDescriptor;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class ServiceLocatorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    cp.importPackage("org.glassfish.hk2.api");
    cp.importPackage("org.jvnet.hk2.internal");
    cp.importPackage("java.lang.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The initializer runs in each constructor, so every locator gets its own reloader built with
    // itself. The null check added later guards calls that happen before this assignment.
    ctClass.addField(CtField.make("private " + JrServiceLocatorReloader.class.getName() + " jrReloader = new JrServiceLocatorReloaderImpl(this);",
        ctClass));

    // Lets other patched code cast the locator to JrServiceLocator and reach getReloader, as the
    // populator patch does.
    ctClass.addInterface(cp.getCtClass(JrServiceLocator.class.getName()));

    ctClass.addMethod(CtMethod.make("public JrServiceLocatorReloader getReloader() {  return jrReloader;}", ctClass));

    // some variants of internalGetDescriptor take an additional boolean argument
    boolean hasExtraArg = ctClass.getDeclaredMethod("internalGetDescriptor").getParameterTypes().length > 5;

    // Example: with six parameters the call becomes internalGetDescriptor(null, clazz, null, null,
    // false, new Annotation[0]); with five, the false is left out. The reified flag is cleared
    // through setReified, which the system descriptor patch adds, before reify runs again with a
    // fresh Collector.
    ctClass.addMethod(CtMethod.make("public void rerife(Class clazz) {"
        + "  ActiveDescriptor ad = internalGetDescriptor(null, clazz, null, null, "
        + (hasExtraArg ? "false, " : "")
        + " new Annotation[0]);"
        + "  if (ad != null && ad instanceof SystemDescriptor) {    (("
        + JrSystemDescriptor.class.getName() + ")ad).setReified(false);"
        + "    ((SystemDescriptor)ad).reify(clazz, new Collector());"
        + "  }"
        + "}", ctClass));

    // insertAfter binds $_ to the returned descriptor and runs only on normal return, so a failed
    // reification registers nothing.
    CtMethod method = ctClass.getDeclaredMethod("reifyDescriptor", new CtClass[] {
        cp.getCtClass("org.glassfish.hk2.api.Descriptor"), cp.getCtClass("org.glassfish.hk2.api.Injectee") });
    method.insertAfter("{ jrReloader.registerServiceClass($_); }");

    ctClass.getDeclaredMethod("addConfiguration", new CtClass[] { cp.getCtClass(DynamicConfigurationImpl.class.getName()) }).instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // The configuration result is handed to registerBinders after the original call, and then
        // returned unchanged.
        if (methodName.equals("addConfigurationInternal")) {
          m.replace("{  $_ = $proceed($$);  jrReloader.registerBinders($_);}");
        }
      }
    });

    // $e is the caught Exception; it is logged under the HK2 logger and rethrown as is, so callers
    // see the same failure.
    ctClass.getDeclaredMethod("internalGetService").addCatch("{  LoggerFactory.getLogger(\"HK2\").error(\"Exception was thrown\", $e);  throw $e;}",
        cp.get(Exception.class.getName()));

    // Reports the hk2 bundle version, using the runtime class, once construction finishes.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportBundleVersion(\"hk2\", getClass());");

    ctClass.getDeclaredMethod("shutdown").insertAfter("LoggerFactory.getLogger(\"HK2\").info(\"Shutdown service locator {}\", getName());");

    // every public method first checks whether a reload is needed
    CtMethod[] declaredMethods = ctClass.getDeclaredMethods();
    // This step runs after all other edits, so the check comes before code injected earlier, and
    // the added getReloader and rerife get it too.
    for (CtMethod ctMethod : declaredMethods) {

      int modifiers = ctMethod.getModifiers();
      if (Modifier.isPublic(modifiers)) {
        ctMethod.insertBefore("if (jrReloader != null)  jrReloader.checkReload();");
      }

    }
  }
}
