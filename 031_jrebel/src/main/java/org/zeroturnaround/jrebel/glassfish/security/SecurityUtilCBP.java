/*
 * Rewrites the processed class's bytecode so that its declared generatePolicyFile method becomes
 * public and code outside the class can call it. Classes without that method pass through
 * unchanged.
 */
package org.zeroturnaround.jrebel.glassfish.security;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SecurityUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod method = ctClass.getDeclaredMethod("generatePolicyFile");
      // Modifier.setPublic clears any private or protected bit and sets public, keeping static,
      // final and the other flags.
      method.setModifiers(Modifier.setPublic(method.getModifiers()));
    }
    catch (NotFoundException ex) {
      // Method not present, nothing to change.
    }
  }
}
