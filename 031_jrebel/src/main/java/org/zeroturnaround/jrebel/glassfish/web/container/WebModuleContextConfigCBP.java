/*
 * Adds to GlassFish's WebModuleContextConfig the JrWebModuleContextConfig methods the patched
 * WebModule calls. jrUnbind and jrBind remove and re-add the web bundle descriptor's component
 * naming entries, and jrReinject calls them around reinitialization. jrStart starts the context
 * config and filters and then updates mappings, and it is reached through startNewServlets. The
 * naming code is chosen by which fields the class declares.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.web.container.JrStandardContext;
import org.zeroturnaround.jrebel.core.glassfish.web.container.JrWebModuleContextConfig;

/**
 * Patches the WebModuleContextConfig class.
 */
public class WebModuleContextConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the compiled sources name ComponentEnvManager, NamingManager, Switch,
    // NamingException and Logger by simple name.
    cp.importPackage("javax.naming");
    cp.importPackage("com.sun.enterprise");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.container.common.spi.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(JrWebModuleContextConfig.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-WebModuleContextConfig\");", ctClass));

    // A declared services field selects the first variant, a habitat field the second, and neither
    // the third. A class with both fields would take the services path, since it is checked first.
    if (JavassistUtil.hasDeclaredField(ctClass, "services")) {
      patchGlassfish4(ctClass);
    } else if (JavassistUtil.hasDeclaredField(ctClass, "habitat")) {
      patchGlassfish3(ctClass);
    } else { // GFv2
      patchGlassfish2(ctClass);
    }

    // Runs start(), then filterStart on the context as a StandardContext, then jrUpdateMappings.
    // That last step needs the context to implement JrStandardContext, or the cast throws.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrStart() { " +
        " start();" +
        " ((org.apache.catalina.core.StandardContext) this.context).filterStart();" +
        " ((" + JrStandardContext.class.getName() + ") this.context).jrUpdateMappings();" +
      "}",
      ctClass));
  }

  /**
   * Looks up ComponentEnvManager through the services field with no qualifier annotations. A
   * NamingException is logged and not rethrown, so a failed unbind does not stop the reinjection
   * that follows.
   */
  private void patchGlassfish4(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
      "public void jrUnbind() {" +
        "try {" +
        "ComponentEnvManager namingMgr = services.getService(ComponentEnvManager.class, new java.lang.annotation.Annotation[0]);" +
        "namingMgr.unbindFromComponentNamespace(webBundleDescriptor);" +
        "} catch (NamingException ex) {" +
        "jrLogger.error(null, ex);" +
        "}" +
        "}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public void jrBind() {" +
        "try {" +
        "ComponentEnvManager namingMgr = services.getService(ComponentEnvManager.class, new java.lang.annotation.Annotation[0]);" +
        "namingMgr.bindToComponentNamespace(webBundleDescriptor);" +
        "} catch (NamingException ex) {" +
        "jrLogger.error(null, ex);" +
        "}" +
        "}",
      ctClass));
  }

  /**
   * Same unbind and bind as above, but ComponentEnvManager comes from habitat.getComponent.
   */
  private void patchGlassfish3(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
      "public void jrUnbind() {" +
        "try {" +
        "ComponentEnvManager namingMgr = habitat.getComponent(ComponentEnvManager.class);" +
        "namingMgr.unbindFromComponentNamespace(webBundleDescriptor);" +
        "} catch (NamingException ex) {" +
        "jrLogger.error(null, ex);" +
        "}" +
        "}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public void jrBind() {" +
        "try {" +
        "ComponentEnvManager namingMgr = habitat.getComponent(ComponentEnvManager.class);" +
        "namingMgr.bindToComponentNamespace(webBundleDescriptor);" +
        "} catch (NamingException ex) {" +
        "jrLogger.error(null, ex);" +
        "}" +
        "}",
      ctClass));
  }

  /**
   * The naming manager comes from the static Switch. When it is null, binding and unbinding are
   * skipped silently, and the descriptor is cast to WebBundleDescriptor for bindObjects and
   * unbindObjects.
   */
  private void patchGlassfish2(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
      "public void jrUnbind() {" +
        "try {" +
        "NamingManager nm = Switch.getSwitch().getNamingManager();" +
        "if (nm != null) nm.unbindObjects((WebBundleDescriptor) webBundleDescriptor);" +
        "} catch (NamingException ex) {" +
        "jrLogger.error(null, ex);" +
        "}" +
        "}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public void jrBind() {" +
        "try {" +
        "NamingManager nm = Switch.getSwitch().getNamingManager();" +
        "if (nm != null) nm.bindObjects((WebBundleDescriptor) webBundleDescriptor);" +
        "} catch (NamingException ex) {" +
        "jrLogger.error(null, ex);" +
        "}" +
        "}",
      ctClass));
  }
}
