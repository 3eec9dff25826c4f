/*
 * Rewrites the class's startBundleBasedModule method so that each startJEEModule call inside it
 * runs with the deployed application set in RebelStartupContext. The application is the value
 * returned by getDeployedApp, which is kept in a local variable added to the method. The setting
 * is cleared in a finally block, so it is reset even if the module start throws. This depends on
 * getDeployedApp being called before startJEEModule.
 */
package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the deployed application the startup context while a JEE module of it is started.
 */
public class BundleBasedModuleLifeCycleManagerCBP extends JavassistClassBytecodeProcessor {

  @SuppressWarnings("synthetic-access")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Lets the injected source below use RebelApplication and RebelStartupContext by their simple
    // names.
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");

    CtMethod startBundleBasedModule = ctClass.getDeclaredMethod("startBundleBasedModule");
    // This one local is written by the getDeployedApp rewrite and read by the startJEEModule
    // rewrite.
    startBundleBasedModule.addLocalVariable("_application", cp.get("org.zeroturnaround.jrebel.websphere.common.RebelApplication"));

    startBundleBasedModule.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {

        // $proceed($$) still makes the original call and returns its result. The cast throws
        // ClassCastException if the returned object is not a RebelApplication.
        if ("getDeployedApp".equals(m.getMethodName())) {
          // remember the deployed application
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  _application = (RebelApplication) $_;" +
            "}");
        } else if ("startJEEModule".equals(m.getMethodName())) {
          // the module starts with the application as the startup context

          m.replace(
            "{" +
            "  try {" +
            "    RebelStartupContext.setApplication(_application);" +
            "    $_ = $proceed($$);" +
            "  }" +
            "  finally {" +
            "    RebelStartupContext.setApplication(null);" +
            "  }" +
            "}");
        }
      }
    });
  }

}
