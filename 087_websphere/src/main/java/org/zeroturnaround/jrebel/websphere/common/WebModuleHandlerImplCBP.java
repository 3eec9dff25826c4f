/*
 * Instruments a web-module handler so RebelStartupContext names the right application while a
 * module is deployed and while its metadata is built. getWABDeployModule finds a deployModule
 * overload; if there is none, process returns and nothing is changed, not even
 * createModuleMetaData. setWABRebelApplication saves the previous context application and makes
 * each newly built WebModuleInfoImpl the current one. Afterwards it refreshes the watched
 * directories and restores the saved application. createModuleMetaData is then copied under a new
 * name, and its body is replaced by a wrapper that does the same around its second argument.
 */
package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WebModuleHandlerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.common");
    cp.importPackage("org.zeroturnaround.jrebel.websphere.util");

    CtMethod deployModule = getWABDeployModule(cp, ctClass);
    if (deployModule == null) return;

    setWABRebelApplication(cp, deployModule);
    if (JavassistUtil.hasDeclaredMethod(ctClass, "createModuleMetaData")) {
      CtMethod createModuleMetaData = ctClass.getDeclaredMethod("createModuleMetaData");
      // The copy must exist before setBody below replaces the original body, because the wrapper
      // forwards all arguments ($$) to it.
      ctClass.addMethod(CtNewMethod.copy(createModuleMetaData, "__jrCreateModuleMetaData", ctClass, null));
      // The finally block uses getApplication rather than the OrNull variant, and it restores
      // oldApp even when the copied method throws.
      createModuleMetaData.setBody("{RebelApplication oldApp = RebelStartupContext.getApplicationOrNull();" +
        "RebelStartupContext.setApplication((RebelApplication)$2);" +
        "try { return __jrCreateModuleMetaData($$); } finally {" +
        "RebelApplication current = RebelStartupContext.getApplication();" +
        "current.getChangeWatcher().refreshWatchedDirectories();" +
        "RebelStartupContext.setApplication(oldApp);" +
        "}}"
      );
    } else {
      LoggerFactory.getLogger("WebSphere").trace("createModuleMetaData does not exist");
    }
  }

  private void setWABRebelApplication(ClassPool cp, CtMethod deployModule)
      throws NotFoundException, CannotCompileException {
    deployModule.addLocalVariable("oldApp",
      cp.get(RebelApplication.class.getName()));
    deployModule.insertBefore("oldApp = RebelStartupContext.getApplicationOrNull();");
    // This restore is added without the finally flag, so it runs only when deployModule returns
    // normally.
    deployModule.insertAfter("" +
      "RebelApplication current = RebelStartupContext.getApplicationOrNull();" +
      "if (current != null) {" +
      "  current.getChangeWatcher().refreshWatchedDirectories();" +
      "}" +
      "RebelStartupContext.setApplication(oldApp);");
    deployModule.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("com.ibm.ws.app.manager.module.internal.WebModuleInfoImpl".equals(e.getClassName())) {
          // $_ receives the new object, which is cast to RebelApplication and made the context
          // application before deployModule continues.
          e.replace("$_ = $proceed($$);RebelStartupContext.setApplication((RebelApplication) $_);");
        }
      }
    });
  }

  private CtMethod getWABDeployModule(ClassPool cp, CtClass ctClass) throws NotFoundException {
    // Tries the five-argument overload first, then the two-argument one taking DeployedModuleInfo
    // and DeployedAppInfo. A NotFoundException, whether from a missing method or from a parameter
    // type absent from the pool, falls through and ends in null.
    try {
      return ctClass.getDeclaredMethod(
            "deployModule", cp.get(new String[]{
                "com.ibm.ws.container.service.app.deploy.ApplicationInfo", "java.lang.String",
                "com.ibm.wsspi.adaptable.module.Container", "java.lang.ClassLoader", "java.lang.String"}));
    } catch (NotFoundException e) {
      try {
        return ctClass.getDeclaredMethod(
            "deployModule", cp.get(new String[] { "com.ibm.ws.app.manager.module.DeployedModuleInfo",
            "com.ibm.ws.app.manager.module.DeployedAppInfo" } ));
      } catch (NotFoundException e1) {}
    }
    return null;
  }
}
