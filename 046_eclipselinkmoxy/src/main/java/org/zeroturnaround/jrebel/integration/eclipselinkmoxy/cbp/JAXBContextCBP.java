/*
 * Instruments MOXy's JAXBContext so that each instance gets its own MoxyJAXBReloader and checks it
 * before almost every instance method runs. Calls that build context state are wrapped to push
 * that reloader onto the thread-local stack, so the factory hooks find the right context while
 * bindings are created. The constructors also report the library version. Classes that lack
 * getXMLContext or refreshMetadata are skipped before any change is made.
 */
package org.zeroturnaround.jrebel.integration.eclipselinkmoxy.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.integration.eclipselinkmoxy.EclipseLinkMOXyPlugin;
import org.zeroturnaround.jrebel.integration.eclipselinkmoxy.MoxyJAXBReloader;

/**
 * Calls reload() on every JAXBContext method. 
 * When reload() gets called, tells JAXBContext to refresh its metadata. 
 * Also wraps newContextState/createContextState calls so the reloader is on the thread-local
 * stack for later use by the code injected with JAXBContextFactoryCBP.
 */
public class JAXBContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod("getXMLContext");
      ctClass.getDeclaredMethod("refreshMetadata");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger(EclipseLinkMOXyPlugin.PRODUCT_PREFIX).info("Old moxy version, skip {} : {}", ctClass.getName(), e.getMessage());
      return;
    }

    // The import lets the injected source strings name MoxyJAXBReloader without its package.
    cp.importPackage(MoxyJAXBReloader.class.getName());

    // The field has an initializer, so every instance, however it is constructed, gets its own
    // reloader bound to itself.
    ctClass.addField(
        CtField.make(
            "private final MoxyJAXBReloader reloader = new MoxyJAXBReloader(this);", ctClass));

    addReloadHooks(ctClass);

    setReloaderThreadLocal(ctClass);
    detectMoxyVersion(cp, ctClass);
  }

  private void detectMoxyVersion(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    cp.importPackage(VersionStats.class.getName());
    // The version report is added to leaf constructors only, so it runs once per instance and not
    // once per constructor in a this(...) chain.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportAnyManifestVersion(\"eclipse" +
      "link"+"-moxy"+"\", getClass());");
  }

  private void addReloadHooks(CtClass ctClass) throws CannotCompileException {
    // This reload() is the public method that the marshaller and unmarshaller hooks call.
    ctClass.addMethod(
      CtNewMethod.make(
          "public void reload() {" +
          "  reloader.reload();" +
          "}", ctClass)
    );

    for (CtMethod m : ctClass.getDeclaredMethods()) {
      // refreshMetadata is excluded because reload() calls it; a hook there would re-enter the
      // reloader during its own refresh.
      if (Modifier.isStatic(m.getModifiers()) || "refreshMetadata".equals(m.getName())) {
        continue;
      }
      m.insertBefore("reloader.reload();");
    }
  }

  private void setReloaderThreadLocal(CtClass ctClass) throws CannotCompileException {
    final ExprEditor editor = new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("newContextState".equals(methodName)
            || "createContextState".equals(methodName)) {
          // $proceed($$) runs the original call with its arguments. The pop in finally keeps the
          // stack balanced even when context creation throws, so later creations on this thread do
          // not see a stale reloader.
          m.replace(
             "MoxyJAXBReloader.current().push(reloader);" +
             "try {" +
             "  $_ = $proceed($$);" +
             "}" +
             "finally {" +
             "  MoxyJAXBReloader.current().pop();" +
             "}");
        }
      }
    };

    for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {
      // Static methods are skipped because the injected code reads the instance field reloader.
      if (!Modifier.isStatic(ctMethod.getModifiers())) {
        ctMethod.instrument(editor);
      }
    }
    // Constructors are included so that the context state built during construction also sees this
    // instance's reloader.
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      ctConstructor.instrument(editor);
    }
  }
}
