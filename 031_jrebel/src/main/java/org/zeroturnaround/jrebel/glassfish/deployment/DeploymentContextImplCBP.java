/*
 * Adds a lifecycle reference and a dirty flag to a deployment context, so that the first
 * getTransientAppMetaData call after jrDirty triggers a cleanup and then a refreshDeployableTypes
 * call on the lifecycle object. The lifecycle object is supplied through setLifecycle. The class
 * also wraps createDeploymentClassLoader in GlassFishReloader enter and exit calls.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrDeploymentContext;

public class DeploymentContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(JrDeploymentContext.class.getName()));
    // Both fields are volatile, so a value written by setLifecycle or jrDirty on one thread is
    // seen by getTransientAppMetaData on another.
    ctClass.addField(CtField.make("private volatile Object lifecycle = null;", ctClass));
    ctClass.addField(CtField.make("private volatile boolean __dirty = false;", ctClass));

    ctClass.addMethod(CtMethod.make(
        "public void setLifecycle(Object lifecycle) {" +
        "  this.lifecycle = lifecycle;" +
        "}", ctClass)
    );

    ctClass.addMethod(CtMethod.make(
        "public void jrDirty() {" +
        "  this.__dirty = true;" +
        "}", ctClass)
    );

    // Chosen once, when the class is patched. When isPayara is true, jrCleanup is empty and the
    // refresh removes a single transientAppMetaData key; otherwise jrCleanup calls
    // postDeployClean(false).
    boolean isPayara = isPayara(cp);
    ctClass.addMethod(CtNewMethod.make(
        "public void jrCleanup() {" +
        "  " + (isPayara ? "" : "postDeployClean(false);") +
        "}", ctClass)
    );

    // Every declared method whose name matches getTransientAppMetaData, ignoring case, gets the
    // check. Nothing happens until setLifecycle has supplied a non-null object. The flag is
    // cleared before the cleanup, so a later call repeats the refresh only after another jrDirty.
    for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {
      if ("getTransientAppMetaData".equalsIgnoreCase(ctMethod.getName())) {
        ctMethod.insertBefore(
            "if (lifecycle != null && __dirty) {" +
            "  __dirty = false;" +
            "  " + (isPayara ? "transientAppMetaData.remove(\"org.glassfish.hk2.classmodel.reflect.Types\");" : "jrCleanup();") + //
            "  ReflectionUtil.invoke(lifecycle, \"refreshDeployableTypes\", this);" +
            "}");
      }
    }

    CtMethod loadDeployerMethod = ctClass.getDeclaredMethod("createDeploymentClassLoader");
    loadDeployerMethod.insertBefore("" + GlassFishReloader.class.getName() + ".enterLoadDeployer();");
    // asFinally is true, so exitLoadDeployer runs even when class loader creation throws, keeping
    // each enter paired with an exit.
    loadDeployerMethod.insertAfter("" + GlassFishReloader.class.getName() + ".exitLoadDeployer();", true);
  }

  /**
   * Returns true when ArchiveFactory declares a field named habitat. A missing class or a missing
   * field both raise NotFoundException and give false.
   */
  private boolean isPayara(ClassPool cp) {
    try {
      cp.get("com.sun.enterprise.deploy.shared.ArchiveFactory").getField("habitat");
      return true;
    } catch (NotFoundException e) {
    }
    return false;
  }
}
