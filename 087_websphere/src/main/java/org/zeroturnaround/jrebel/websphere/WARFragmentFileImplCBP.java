/*
 * Patches getDeploymentDescriptor(boolean) on a WAR fragment file class to clear
 * mergedDeploymentDescriptor first whenever EJBReloader reports a reload in progress.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WARFragmentFileImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.jrebel.websphere.ejb"); // for compilation to work
    CtMethod method = ctClass.getDeclaredMethod("getDeploymentDescriptor", new CtClass[] { classPool.get(boolean.class.getName())});
    // The check is inserted at method entry, so the original body runs right after it. Outside a
    // reload the field is left as is.
    method.insertBefore("if (EJBReloader.isReloading()) {"+
                        "  mergedDeploymentDescriptor = null;"+ // will bypass caching
                        "}");
  }
}
