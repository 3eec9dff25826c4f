/*
 * Brackets a deploy command's execute with GlassFishReloader.startDeploy and endDeploy. Classes
 * without an initialContext field are left unchanged, because the inserted code reads that field.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplicationHolder;

public class DeployCommandCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "initialContext")) return;

    // Looks up a JrApplicationHolder in the module metadata of initialContext. When none is found,
    // app is null and startDeploy receives null.
    ctClass.getDeclaredMethod("execute").insertBefore(
        "" + JrApplicationHolder.class.getName() + " jrHolder = (" + JrApplicationHolder.class.getName() + ") initialContext.getModuleMetaData(" + JrApplicationHolder.class.getName() + ".class);" + //
            JrApplication.class.getName() + " app = jrHolder != null ? jrHolder.getJrApplication() : null;" + //
            GlassFishReloader.class.getName() + ".startDeploy(app);"
    );

    // With asFinally set to true, endDeploy also runs when execute throws. Its argument is true
    // whenever the exit code of the first parameter's action report is anything other than
    // SUCCESS.
    ctClass.getDeclaredMethod("execute").insertAfter(
        // if exit code is success then action has been performed, otherwise - nothing has been done
        GlassFishReloader.class.getName() + ".endDeploy(!$1.getActionReport().getActionExitCode().equals(org.glassfish.api.ActionReport.ExitCode.SUCCESS));", true
    );

  }
}
