/*
 * Patches Liferay's plugin context listener to report two deployment milestones to
 * LiferayDeployStatus: the context path when initialization starts, and again once the portal
 * environment is ready.
 */
package org.zeroturnaround.jrebel.liferay.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.liferay.util.LiferayDeployStatus;

public class PluginContextListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod method = ctClass.getDeclaredMethod("contextInitialized");
    // $1 is the first parameter of contextInitialized, so the path is recorded before any of the
    // original body runs.
    method.insertBefore(LiferayDeployStatus.class.getName()
        + ".setContextInitialized($1.getServletContext().getContextPath());");

    // Portal environment is ready after doPortalInit when present, otherwise after contextInitialized
    CtMethod initEventMethod = JavassistUtil.hasDeclaredMethod(ctClass, "doPortalInit") ? ctClass
        .getDeclaredMethod("doPortalInit") : ctClass
        .getDeclaredMethod("contextInitialized");

    // servletContext is resolved against the patched class rather than a parameter, and
    // insertAfter fires only on a normal return.
    initEventMethod.insertAfter(LiferayDeployStatus.class.getName()
        + ".setContextPortalEnvInitialized(servletContext.getContextPath());");
  }
}
