/*
 * Instruments a deployed-module class so that it can report whether any runtime classpath entry
 * has rebel sources. isRebelModule computes that answer once and caches it in rebelModule, and
 * getRebelApplication exposes the owning application through the RebelApplication type. When the
 * AddEjb feature is on, start and touch consult isRebelModule before closing the module or
 * scheduling its delayed close.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;
import org.zeroturnaround.jrebel.websphere.common.RebelModule;

/**
 * Close EJB modules only if they have no rebel classpath sources
 * <p/>
 * 1. find rebellized EJB module: does any runtime classpath entry have rebel sources?
 * 2. prevent EJB container from closing a rebellized module
 */
public class DeployedModuleImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal.impl");
    cp.importPackage(RebelApplication.class.getName());

    // Logger shared by the injected isRebelModule and the start and touch edits.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebSphere\");", ctClass));

    // Null means not yet computed; isRebelModule fills it on the first call and reuses it
    // afterwards.
    ctClass.addField(CtField.make("private Boolean rebelModule = null;", ctClass));

    ctClass.addInterface(cp.get(RebelApplicationHolder.class.getName()));
    ctClass.addInterface(cp.get(RebelModule.class.getName()));

    // The cast requires the deployed application object to implement RebelApplication.
    ctClass.addMethod(CtMethod.make(
        "public RebelApplication getRebelApplication() {" +
            "  return (RebelApplication) getDeployedApplication();" +
            "}",
        ctClass));

    // FALSE is stored before scanning, so an exception during the scan leaves the module non-rebel
    // and is not retried. The first classpath entry with at least one rebel source sets TRUE and
    // stops the loop.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean isRebelModule() {" +
            "  if (rebelModule == null) {" +
            "    rebelModule = Boolean.FALSE;" +
            "    try {" +
            "      ArchiveImpl archive = (ArchiveImpl)this.moduleRef.getModuleFile();" +
            "      String[] classpath = archive.getRuntimeClassPath();" +
            "      for (int a = 0; a < classpath.length; a++) {" +
            "        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new java.io.File(classpath[a]));" +
            "        if (sources != null && sources.length > 0) {" +
            "          rebelModule = Boolean.TRUE;" +
            "          jrLogger.info(\"Module \" + getName() + \" has rebel source\");" +
            "          break;" +
            "        }" +
            "      }" +
            "    } catch (Exception e) {" +
            "      jrLogger.error(\"Check if module \" + getName() + \" has rebel source failed with: \" + e.getMessage(), e);" +
            "    }" +
            "  }" +
            "  return rebelModule.booleanValue();" +
            "}",
        ctClass));


    // The flag is read when the class is processed; with it off, start and touch keep their
    // original behaviour.
    if (WebspherePlugin.Feature_AddEjb) {
      // prevent closing a rebel module
      ctClass.getDeclaredMethod("start").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Every call named close inside start is guarded; for a rebel module the call is skipped
          // entirely and only a log line is written.
          if (m.getMethodName().equals("close")) {
            m.replace(
                "if (!isRebelModule()) {" +
                    "  $_ = $proceed($$);" +
                    "  jrLogger.info(\"Close module \"+getName()+\" read only\");" +
                    "} else {" +
                    "  jrLogger.info(\"Do not close module \"+getName()+\" as we might get new beans\");" +
                    "}"
            );
          }
        }
      });

      ctClass.getDeclaredMethod("touch").instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          // For a rebel module the DMIAlarm construction yields null instead of a new alarm, so
          // touch does not get an alarm object.
          if (e.getClassName().equals("com.ibm.ws.runtime.component.DeployedModuleImpl$DMIAlarm")) {
            e.replace(
                "if (!isRebelModule()) {" +
                    "  $_ = $proceed($$);" +
                    "} else {" +
                    "  jrLogger.info(\"Do not lazily close module \"+getName()+\" as we might get new beans\");" +
                    "  $_ = null;" +
                    "}"
            );
          }
        }
      });
    }
  }
}
