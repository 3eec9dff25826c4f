/*
 * Instruments the JAX-RS metadata class so each instance can register itself for rebuilding.
 * jrInit, called from the builder, stores the builder and module and registers this object with
 * the EJBReloader of the module's RebelApplication. jrRebuild then hands this object and the
 * stored module back to the builder's jrRebuild. jrGetRebelApplication takes one of two forms,
 * depending on whether the class declares cdiService.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;

/**
 * Reloads the JAX-RS resource metadata (meant to keep track of changed Path annotations along with new/removed call paths).
 * 
 */
public class JAXRSServerMetaDataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Class is only relevant when JAXRS is present
    if (!hasMetadataBuilder(cp)) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.ibm.ws.jaxrs.metadata.JAXRSServerMetaDataBuilder");
    cp.importPackage("com.ibm.ws.runtime.deploy.DeployedModule");
    cp.importPackage(EJBReloader.class.getName());
    cp.importPackage(JrJAXRSServerMetaDataBuilder.class.getName());
    cp.importPackage(RebelApplication.class.getName());

    ctClass.addInterface(cp.get(JrJAXRSServerMetaData.class.getName()));

    ctClass.addField(CtField.make("private final Logger jrLog = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // These three fields are set only by jrInit, and jrInitialized guards both jrInit and
    // jrRebuild.
    ctClass.addField(CtField.make("private JrJAXRSServerMetaDataBuilder jrBuilder;", ctClass));
    ctClass.addField(CtField.make("private Object jrModule;", ctClass));
    ctClass.addField(CtField.make("private boolean jrInitialized;", ctClass));

    addJrGetRebelApplication(ctClass);
    implementJrJAXRSServerMetaDataBuilder(ctClass);
  }

  private boolean hasMetadataBuilder(ClassPool cp) {
    return JavassistUtil.hasClass(cp, "com.ibm.ws.jaxrs.metadata.JAXRSServerMetaDataBuilder");
  }

  private void implementJrJAXRSServerMetaDataBuilder(CtClass ctClass) throws CannotCompileException {
    // A repeated call only logs and keeps the first builder and module. If the builder is not a
    // JrJAXRSServerMetaDataBuilder or no RebelApplication is found, nothing is stored and
    // jrInitialized stays false, so a later call can still succeed.
    ctClass
    .addMethod(CtNewMethod
        .make("public void jrInit(Object builder, Object module) {" +
            "  if (jrInitialized) {" +
            "    " + handleUnexpectedDuplicateInitializations() +
            "    return;" +
            "  }" +
            "  if (builder instanceof JrJAXRSServerMetaDataBuilder){" +
            "    RebelApplication app = jrGetRebelApplication(module);" +
            "    if (app != null) {" +
            "      jrBuilder = (JrJAXRSServerMetaDataBuilder) builder;" +
            "      jrModule = module;" +
            "      EJBReloader reloader = app.getReloader();" +
            "      reloader.registerJrJAXRSServerMetaData(this);" +
            "      jrInitialized = true;" +
            "      jrLog.trace(\"Initializing JAXRSServerMetadata for {}\", jrModule);" +
            "    }" +
            "  }" +
            "}", ctClass));

        // Before initialisation this only logs a trace. Afterwards it delegates to the builder,
        // passing this object as the metadata to refill.
        ctClass
    .addMethod(CtNewMethod
        .make("public void jrRebuild(){" +
            "  jrLog.trace(\"Rebuilding JAXRSServerMetadata for {}\", jrModule);" +
            "  if (jrInitialized) {" +
            "    jrBuilder.jrRebuild(jrModule, this);" +
            "  }" +
            "}", ctClass));
  }

  private void addJrGetRebelApplication(CtClass ctClass) throws CannotCompileException {
    // In the cdiService form the argument itself must be a RebelApplication. In the other form it
    // must be a DeployedModule whose deployed application is one. Any other input gives null.
    if (isWLP855OrNewer(ctClass)) {
      ctClass
          .addMethod(CtNewMethod
              .make("private RebelApplication jrGetRebelApplication(Object app) {" +
                  "  return (app instanceof RebelApplication ? (RebelApplication) app : null);" +
                  "}", ctClass));
    } else {
      ctClass
          .addMethod(CtNewMethod
              .make("private RebelApplication jrGetRebelApplication(Object module) {" +
                  "  if (!(module instanceof DeployedModule)) {" +
                  "    return null;" +
                  "  }" +
                  "  DeployedModule dm = (DeployedModule) module;" +
                  "  Object app = dm.getDeployedApplication();" +
                  "  return (app instanceof RebelApplication ? (RebelApplication) app : null);" +
                  "}", ctClass));
    }
  }

  private boolean isWLP855OrNewer(CtClass ctClass) {
    return JavassistUtil.hasDeclaredField(ctClass, "cdiService");
  }

  private String handleUnexpectedDuplicateInitializations() {
    // With TestHacksEnabled, errorEcho receives a Throwable carrying the stack of the duplicate
    // call; otherwise a plain warning is logged.
    return WebspherePlugin.TestHacksEnabled ? "jrLog.errorEcho(\"JAXRSServerMetaData initialized more than once!\", new Throwable());"
        : "jrLog.warn(\"JAXRSServerMetaData initialized more than once!\");";
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Both the builder's presence and TestHacksEnabled change the generated code, so both key the
    // cache.
    return CachingPolicy.keyOnFlags(hasMetadataBuilder(cp), WebspherePlugin.TestHacksEnabled);
  }
}
