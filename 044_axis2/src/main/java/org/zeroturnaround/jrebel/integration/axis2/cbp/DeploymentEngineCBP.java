/*
 * Rewrites the Axis2 DeploymentEngine class as it loads so that the reloader can redeploy from it.
 * The patched class implements JrDeploymentEngine and remembers every unit it is asked to deploy
 * in jrWsToDeploy. It also registers each new instance with Axis2Reloader and reports its
 * framework version. Axis2Reloader later calls jrGetAxisConfig, jrReInit and loadServices on the
 * registered instances.
 */
package org.zeroturnaround.jrebel.integration.axis2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.integration.axis2.Axis2Plugin;
import org.zeroturnaround.jrebel.integration.axis2.Axis2Reloader;
import org.zeroturnaround.jrebel.integration.axis2.VersionDetector;
import org.zeroturnaround.jrebel.integration.axis2.contracts.JrDeploymentEngine;

public class DeploymentEngineCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * This is Java source text, not a logger: it is spliced into generated code so the patched class
   * fetches the Axis2-tagged logger at run time.
   */
  private static final String log = "" + LoggerFactory.class.getName() + ".getLogger(\"" + Axis2Plugin.TAG + "\")";

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as Set, LinkedHashSet,
    // VersionStats and VersionDetector.
    classPool.importPackage(VersionStats.class.getName());
    classPool.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    classPool.importPackage(VersionDetector.class.getName());
    classPool.importPackage("java.util");

    ctClass.addInterface(classPool.get(JrDeploymentEngine.class.getName()));
    // A LinkedHashSet keeps first-seen order and drops duplicates, so a unit queued twice is
    // replayed only once.
    ctClass.addField(CtField.make("private final Set jrWsToDeploy = new LinkedHashSet();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Object jrGetAxisConfig() {" +
        "  return getAxisConfig();" +
        "}", ctClass));
    // Without a configuration context there are no deployers to rebuild, so jrReInit returns
    // early; otherwise every remembered unit goes back into wsToDeploy before initializeDeployers
    // runs.
    ctClass.addMethod(CtNewMethod.make("public void jrReInit() {" +
        "  if(configContext == null){" +
        "    return;" +
        "  }" +
        "  wsToDeploy.addAll(jrWsToDeploy);" +
        "  initializeDeployers(configContext);" +
        "  " + log + ".trace(\"reinitialized deployers, we have \" + jrWsToDeploy.size() + \" units\");" +
        "}", ctClass));

    final CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor ctConstructor : constructors) {
      // Only constructors that call super, not this(...), get the hook, so a chained construction
      // registers the instance once.
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter(Axis2Reloader.class.getName() + ".registerDE((" + JrDeploymentEngine.class.getName() + ") $0);");
      }
    }

    // Copies the current queue before doDeploy processes it, so that jrReInit can re-queue these
    // units later.
    ctClass.getDeclaredMethod("doDeploy").insertBefore("jrWsToDeploy.addAll(wsToDeploy);");
    ctClass.getDeclaredMethod("doDeploy").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Each info call in doDeploy is wrapped: the plugin logger first records the file being
        // deployed and the call's first argument, and then the original call runs unchanged
        // through $proceed.
        if (m.getMethodName().equals("info")) {
          m.replace("" + log + ".info(\"Deploy of {} failed with {}\", fileToDeploy.getFile(), $1);" +
                  "$_ = $proceed($$);");
        }
      }
    });
    addMetricsHook(classPool, ctClass);
  }

  private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Inserted after each leaf constructor, so every new engine reports its Axis2 version reduced
    // to major.minor.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("new VersionStats(" +
        "\"axis2\", " +
        " new MajorMinorOnlyFrameworkVersion(" +
        "    new VersionDetector(" + ctClass.getName() + ".class)" +
        "  )" +
        ").report();");
  }
}
