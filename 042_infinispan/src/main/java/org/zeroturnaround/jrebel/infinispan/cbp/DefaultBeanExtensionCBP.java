/*
 * Rewrites DefaultBeanExtension with Javassist so that its processAnnotatedType and
 * afterBeanDiscovery methods return at once whenever the class's beanDiscoveryOver field is true.
 */
package org.zeroturnaround.jrebel.infinispan.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultBeanExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // getDeclaredMethod throws NotFoundException for a missing method, so a failure here leaves
    // the second method unpatched.
    returnIfDiscoveryOver(ctClass, "processAnnotatedType");
    returnIfDiscoveryOver(ctClass, "afterBeanDiscovery");
  }

  // Makes the given observer method do nothing once bean discovery has finished
  private void returnIfDiscoveryOver(CtClass ctClass, String methodName)
      throws CannotCompileException, NotFoundException {
    CtMethod afterBeanDiscovery = ctClass.getDeclaredMethod(methodName);
    // The inserted source reads beanDiscoveryOver directly, so the field must exist in the patched
    // class or compilation fails.
    afterBeanDiscovery.insertBefore("{" + "  if (beanDiscoveryOver) { return; };" + "}");
  }
}
