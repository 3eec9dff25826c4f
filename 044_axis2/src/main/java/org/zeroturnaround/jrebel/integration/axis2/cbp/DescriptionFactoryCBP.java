/*
 * Patches the JAX-WS DescriptionFactory so that the service class passed to createAxisService is
 * registered with Axis2Reloader whenever that method returns normally.
 */
package org.zeroturnaround.jrebel.integration.axis2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.axis2.Axis2Reloader;

public class DescriptionFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    CtMethod createMethod;

    try {
      createMethod = JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "createAxisService", "(Ljava/lang/Class;Lorg/apache/axis2/context/ConfigurationContext;)");
    }
    catch (NotFoundException nfe) {
      // fall back to the single-argument signature
      createMethod = JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "createAxisService", "(Ljava/lang/Class;)");
    }

    // $1 is the service Class in both signatures, so one hook fits either method; a
    // NotFoundException from the fallback lookup propagates out of process.
    createMethod.insertAfter("{  " + Axis2Reloader.class.getName() + ".registerServiceClass($1); }");
  }
}
