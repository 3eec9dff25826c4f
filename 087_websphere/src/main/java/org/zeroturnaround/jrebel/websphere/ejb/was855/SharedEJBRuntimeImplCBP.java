package org.zeroturnaround.jrebel.websphere.ejb.was855;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The hot-add code that WASEJBRuntimeImplCBP generates in the subclass locks the runtime's
 * ivContextLock, so the field is made protected in SharedEJBRuntimeImpl as it loads.
 */
public class SharedEJBRuntimeImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredField("ivContextLock").setModifiers(Modifier.PROTECTED | Modifier.FINAL);
  }
}
