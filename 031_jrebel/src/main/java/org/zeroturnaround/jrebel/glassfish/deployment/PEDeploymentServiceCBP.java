/*
 * Rewrites GlassFish's deployment service so every deploy(DeploymentRequest) call runs between
 * GlassFishReloader's deployment and deployer-loading hooks.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;

/**
 * Wraps method <code>deploy(DeploymentRequest)</code> with the
 * JRebel deployment start and end hooks.
 */
public class PEDeploymentServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist throws NotFoundException if no deploy method takes exactly this parameter type,
    // which aborts the processing.
    CtMethod deployMethod = ctClass.getDeclaredMethod("deploy", cp.get(new String[]{"com.sun.enterprise.deployment.backend.DeploymentRequest"}));
    deployMethod.insertBefore(
        GlassFishReloader.class.getName() + ".startDeploy(null);" + //
            GlassFishReloader.class.getName() + ".enterLoadDeployer();");
    // Passing true makes this code a finally block, so the exit hooks also run when deploy throws;
    // endDeploy gets true when the returned value $_ is null.
    deployMethod.insertAfter(
        GlassFishReloader.class.getName() + ".exitLoadDeployer();" + //
            GlassFishReloader.class.getName() + ".endDeploy($_ == null);", true);
  }
}
