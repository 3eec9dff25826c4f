/*
 * Instruments ResourceInjectionServiceImpl in one of two ways, chosen by whether the class
 * declares injectionEngineServiceRef. With that field, every put into the modules map inside
 * initialize first merges the per-key map of targets kept for re-injection into the new targets.
 * Without it, initialize records its three arguments and registers the service with the
 * application's EJBReloader. onEjbReload can then call initialize again with the same arguments,
 * while the helper's thread-locals carry the deployed object and the changed classes.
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
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Instruments ResourceInjectionServiceImpl:
 * <br/>- on Liberty, merges injection targets that need re-injection into the targets put into "modules" during initialize.
 * <br/>- otherwise, makes it a WasReloadListener that runs initialize again on EJB reload.
 */
public class ResourceInjectionServiceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The imports must precede the added fields, methods and replacements, which name these types
    // by simple name.
    CBPs.process(cp, ctClass).importPackage("java.util") // HashMap
                             .importPackage("com.ibm.websphere.csi")
                             .importPackage("com.ibm.ws.runtime.deploy")
                             .importPackage("com.ibm.ws.webbeans.services")



              .importPackage("org.zeroturnaround.javarebel")
              .importPackage("org.zeroturnaround.jrebel.websphere.common")
              .importPackage("org.zeroturnaround.jrebel.websphere.ejb")
              .importClass(ResourceInjectionServiceHelper.class)

              .addField("private final Logger log = LoggerFactory.getLogger(\"WebSphere\");");


    ctClass.addField(CtField.make("private final HashMap injectionTargetsToReInject = new HashMap();", ctClass));

    if (isLiberty(ctClass)) {
      CBPs.process(cp, ctClass).instrumentAll("initialize", new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("put".equals(m.getMethodName())) {
            // $0 is the map receiving the put, $1 its key and $2 the new targets; puts into other
            // maps pass through untouched. For example, kept {X: targets with Context} and new {Y:
            // plain targets} make the new map {Y, X}. The kept map then becomes {X}, because Y
            // carries no javax.ws.rs.core.Context target. The trace logs the kept map itself when
            // it has up to five entries, otherwise only its size.
            m.replace("{" +
              "   if ($0.equals(this.modules)) {" +
              "    if (!injectionTargetsToReInject.containsKey($1)) { " +
              "      Map targets = new HashMap(); " +
              "      injectionTargetsToReInject.put($1, targets); " +
              "    } " +
              "    Map existingTargets = injectionTargetsToReInject.get($1); " +

              "    Map newTargets = (Map) $2; " +
              "    log.trace(\"Adding existing injection targets that have to be re-injected for {} \", " +
              "         existingTargets.size() > 5 ? new Integer(existingTargets.size()) + \" classes\" : existingTargets " +
              "    ); " +
              "    ResourceInjectionServiceHelper.mergeExistingTargetsIntoNewTargets(newTargets, existingTargets); " +
              "  } " +
              "  $_ = $proceed($$);" +
              "}");

          }
        }
      });
    } else {
      // The three fields hold the arguments of the last initialize call, for reuse by onEjbReload.
      CBPs.process(cp, ctClass).addInterface(WasReloadListener.class)
                               .addField("private volatile DeployedObject dobj;")
                               .addField("private volatile J2EEName jeeName;")
                               .addField("private volatile ScannerServiceImpl se;");


      // the reloader of the application the deployed module belongs to
      ctClass.addMethod(CtMethod.make(
          "private EJBReloader getEJBReloader() { \n"+
          " DeployedModule module = (DeployedModule) dobj; \n" +
          " return ((RebelApplication) module.getDeployedApplication()).getReloader(); \n" +
          "}", ctClass));

      // The original body is copied to __initialize before setBody replaces it, so the wrapper can
      // still run it.
      final CtMethod initialize = ctClass.getDeclaredMethod("initialize");
      // keep the original body as __initialize
      ctClass.addMethod(CtNewMethod.copy(initialize, "__initialize", ctClass, null));
      // The deployed object is visible to the helper only while __initialize runs and is reset to
      // null in finally, even on failure. Each call, including the one from onEjbReload, registers
      // with the reloader again.
      initialize.setBody("{" +
                         "  this.dobj = $1; " +
                         "  this.jeeName = $2; " +
                         "  this.se = $3; " +
                         "  getEJBReloader().registerResourceInjectionService(this); " +
                         "  ResourceInjectionServiceHelper.setDeployedObject(this.dobj); " +
                         "  try { " +
                         "    __initialize($$); " +
                         "  } " +
                         "  finally { " +
                         "    ResourceInjectionServiceHelper.setDeployedObject(null); " +
                         "  } " +
                         "}");


      // Publishes the reloaded classes to the helper for the duration of initialize and clears
      // them in finally, so later initialize calls on this thread see null.
      ctClass.addMethod(CtMethod.make(
          "public void onEjbReload(Set reloadedClasses) throws Exception { \n" +
          " StopWatch sw = log.createStopWatch(\"ResourceInjectionServiceImpl#onEjbReload\");" +
          " ResourceInjectionServiceHelper.setChangedClasses(reloadedClasses); " +
          " try {" +
          "    initialize(dobj, jeeName, se);\n" +
          " } finally {" +
          "    ResourceInjectionServiceHelper.setChangedClasses(null);" +
          "    sw.stop();" +
          " }" +

          " }", ctClass));
    }
  }


  private boolean isLiberty(CtClass ctClass) {
    return JavassistUtil.hasDeclaredField(ctClass, "injectionEngineServiceRef");
  }

}
