/*
 * Edits the Weld deployer's load method so that, right after each DeploymentImpl object is
 * constructed, the EJBs in play are reported to GlassFishReloader together with their bundle and
 * application.
 */
package org.zeroturnaround.jrebel.glassfish.weld;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrApplication;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrEjbBundleDescriptor;

public class WeldDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");

    ctClass.getDeclaredMethod("load").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        // The suffix match applies the edit to every constructor call whose class name ends in
        // DeploymentImpl. $proceed keeps the original construction, and its result is assigned to
        // $_ before the extra call runs.
        if (e.getClassName().endsWith("DeploymentImpl")) {
          // ejbBundle and ejbs are names resolved inside load when the snippet compiles.
          // Registration happens only for a non-null bundle whose getEjbs() returns a different
          // object than ejbs, which is an identity check, not equals. The casts throw
          // ClassCastException if the bundle or its application does not implement the
          // JrApplication or JrEjbBundleDescriptor type.
          e.replace(
              "$_ = $proceed($$);" +
              "if (ejbBundle != null && ejbs != ejbBundle.getEjbs()) {" +
              "  " + GlassFishReloader.class.getName() + ".registerWeldEjb((" + JrApplication.class.getName() + ") ejbBundle.getApplication(), (" + JrEjbBundleDescriptor.class.getName() + ") ejbBundle, ejbs);" +
              "}");
        }
      }
    });
  }

}
