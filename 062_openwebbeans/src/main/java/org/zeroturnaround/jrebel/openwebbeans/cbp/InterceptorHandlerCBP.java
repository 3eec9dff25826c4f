package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes InterceptorHandler.decoratorDelegateHandler public, so the reset() that
 * NormalScopedBeanInterceptorHandlerCBP adds to the handler's subclass can drop it.
 */
public class InterceptorHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredField(ctClass, "decoratorDelegateHandler")) {
      JavassistUtil.makeFieldPublic(ctClass, "decoratorDelegateHandler");
    }
  }
}
