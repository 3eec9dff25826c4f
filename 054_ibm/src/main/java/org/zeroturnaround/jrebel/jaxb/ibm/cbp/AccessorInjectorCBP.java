/*
 * Patches the accessor injector so that its prepare method returns null whenever its first
 * argument is a class the reloader treats as reloadable.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AccessorInjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes without a declared prepare method are left unchanged.
    if(!JavassistUtil.hasDeclaredMethod(ctClass, "prepare"))  
      return;
    
    CtMethod ctMethod = ctClass.getDeclaredMethod("prepare");
    // In Javassist source $1 is prepare's first parameter, and the early return skips the rest of
    // the method.
    ctMethod.insertBefore("{" + 
        "  if (" + ReloaderFactory.class.getName() + ".getInstance().isReloadableClass($1))" +
        "    return null;" +
        "}");
  }
  
}
