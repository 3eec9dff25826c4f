/*
 * Makes the saga manager's sagaType field public so code outside its class hierarchy can read it
 * directly, and changes nothing else.
 */
package org.zeroturnaround.jrebel.axon.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractSagaManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception {

    JavassistUtil.makeFieldPublic(ctClass, "sagaType");
  }
}
