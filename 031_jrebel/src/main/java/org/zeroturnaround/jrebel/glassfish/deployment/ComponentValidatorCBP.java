/*
 * Rewrites a validator class so its cached EJB lookups can be discarded: it gains the
 * JrComponentValidator interface and a jrResetCaches method that nulls three cache fields, which
 * the jrRevalidate added by RootDeploymentDescriptorCBP calls before visiting the descriptor
 * again.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.glassfish.deployment.JrComponentValidator;

public class ComponentValidatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // only validators holding the EJB index caches are processed
    if (!JavassistUtil.hasDeclaredField(ctClass, "ejbIndexOwner"))
      return;

            
    ctClass.addInterface(cp.get(JrComponentValidator.class.getName()));

    // The source names ejbDescriptorsCache and ejbIntfMapCache without checking for them, so it
    // compiles only if the class declares both fields beside ejbIndexOwner.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrResetCaches() {" +
      "  ejbIndexOwner = null;" +
      "  ejbDescriptorsCache = null;" +
      "  ejbIntfMapCache = null;" +
      "}", ctClass));
  }

}
