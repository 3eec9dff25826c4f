/*
 * Instruments the JAX-RS metadata builder so that metadata built for a module can later be rebuilt
 * in place. The class shape is chosen by whether populateJAXRSMetaData is declared. In one shape,
 * jrRebuild calls populateJAXRSMetaData with the stored module and metadata. In the other, a copy
 * of buildJAXRSMetaData fills a supplied metadata object instead of creating one. In both, jrInit
 * is called on freshly built metadata so it can call jrRebuild back later, and each rebuild is
 * timed with a stop watch stopped in finally.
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
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;

/**
 * Reloads the JAX-RS resource metadata (meant to keep track of changed Path annotations along with new/removed call paths).
 * 
 */
public class JAXRSServerMetaDataBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("com.ibm.ws.container.service.app.deploy.ModuleInfo");
    cp.importPackage("com.ibm.ws.jaxrs.metadata.JAXRSServerMetaData");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.ibm.ws.jaxrs.metadata.JAXRSServerMetaDataBuilder");
    cp.importPackage("com.ibm.ws.runtime.deploy.DeployedModule");
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal.impl.WARFileImpl");
    cp.importPackage(EJBReloader.class.getName());
    cp.importPackage(JrJAXRSServerMetaDataBuilder.class.getName());
    cp.importPackage(JrJAXRSServerMetaData.class.getName());
    cp.importPackage(RebelApplication.class.getName());

    ctClass.addInterface(cp.get(JrJAXRSServerMetaDataBuilder.class.getName()));

    ctClass.addField(CtField.make("private final Logger jrLog = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    implementJRJAXRSServerMetaDataBuilder(ctClass);
  }

  private void implementJRJAXRSServerMetaDataBuilder(CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (isWLP8558OrNewer(ctClass)) { // WebSphere Liberty Profile

      ctClass.addMethod(CtNewMethod
          .make("public void jrRebuild(Object module, Object metadata) {" +
              "  StopWatch sw = jrLog.createStopWatch(\"JAXRSServerMetaDataBuilder#ReBuild\");" +
              "  try {" +
              "    ModuleInfo moduleInfo = (ModuleInfo) module;" +
              "    JAXRSServerMetaData serverMetadata = (JAXRSServerMetaData) metadata;" +
              "    populateJAXRSMetaData(moduleInfo, serverMetadata);" +
              "  } finally {" +
              "    sw.stop();" +
              "  }" +
              "}", ctClass));

      // Calls jrInit on the returned metadata ($_) with the builder ($0) and the first argument
      // ($1), but only while EJBReloader reports no reload.
      ctClass.getDeclaredMethod("populateJAXRSMetaData").insertAfter("{" +
          "  if (!EJBReloader.isReloading()) {" +
          "    ((JrJAXRSServerMetaData) $_).jrInit($0, $1);" +
          "  }" +
      "}");
    } else { // WebSphere Full Profile
      ctClass.addField(CtField.make("private JAXRSServerMetaData jrServerMetaData;", ctClass));

      // The copy gets a new name, so buildJAXRSMetaData keeps normal deployment behaviour and only
      // the copy is edited below.
      CtMethod rebuildMetaData = CtNewMethod.copy(ctClass.getDeclaredMethod("buildJAXRSMetaData"), "jrRebuildJAXRSMetaData", ctClass, null);
      rebuildMetaData.instrument(new ExprEditor() {

        // Every construction of JAXRSServerMetaData in the copy yields the jrServerMetaData field
        // instead, so the copy fills the existing metadata passed to jrRebuild.
        public void edit(NewExpr e) throws CannotCompileException {
          if ("com.ibm.ws.jaxrs.metadata.JAXRSServerMetaData".equals(e.getClassName()))
            e.replace("{" +
            "  $_ = jrServerMetaData;" +
          "}");
        }
      });

      // The arity is read now, so the jrRebuild source below calls the copy correctly; with two
      // parameters the second is passed as null.
      boolean hasTwoParameters = rebuildMetaData.getParameterTypes().length == 2;
      ctClass.addMethod(rebuildMetaData);
      // This has no reload check because the copy was taken before this insertion, and jrRebuild
      // calls only the copy.
      ctClass.getDeclaredMethod("buildJAXRSMetaData").insertAfter("((JrJAXRSServerMetaData) $_).jrInit($0, $1);");

      // jrServerMetaData is set before the copy runs, because the copy reads it. A WAR module with
      // EJB content first has its EJB descriptor invalidated and a warning logged.
      ctClass.addMethod(CtNewMethod.make("public void jrRebuild(Object module, Object metadata) {" +
          "  StopWatch sw = jrLog.createStopWatch(\"JAXRSServerMetaDataBuilder#ReBuildWas\");" +
          "  try {" +
          "    jrServerMetaData = (JAXRSServerMetaData) metadata;" +
          "    DeployedModule dm = (DeployedModule) module;" +
          "    if (dm.getModuleFile() instanceof WARFileImpl) {" +
          "      WARFileImpl warFile = (WARFileImpl) dm.getModuleFile();" +
          "      if (warFile.containsEJBContent()) {" +
          "        warFile.invalidateEJBDescriptor();" +
          "        jrLog.warn(\"Invalidated EJB descriptors for {}\", warFile);" +
          "      }" +
          "    }" +
          (hasTwoParameters ? "jrRebuildJAXRSMetaData(dm, null);" : "jrRebuildJAXRSMetaData(dm);") +
          "  } finally {" +
          "    sw.stop();" +
          "  }" +
          "}", ctClass));
    }
  }

  private boolean isWLP8558OrNewer(CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(ctClass, "populateJAXRSMetaData");
  }

}
