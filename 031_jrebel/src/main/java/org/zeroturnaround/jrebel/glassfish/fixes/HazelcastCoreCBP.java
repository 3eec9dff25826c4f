/*
 * Wraps a class's getPort with retries: the original is renamed jrGetPortOriginal and a new
 * getPort calls it, logging and sleeping two seconds after each exception.
 */
package org.zeroturnaround.jrebel.glassfish.fixes;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HazelcastCoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    CtMethod getPort = ctClass.getDeclaredMethod("getPort");
    getPort.setName("jrGetPortOriginal");
    
    // The loop runs for i from 1 to 9, so up to nine guarded attempts are made; a tenth call
    // outside the loop lets its exception reach the caller.
    ctClass.addMethod(CtNewMethod.make(
      "public int getPort() {" +
      "  for (int i = 1; i < 10; i++) {" +
      "    try {" +
      "      return jrGetPortOriginal();" +
      "    } catch (Exception e) {" +
      "      LoggerFactory.getLogger(\"GlassFish\").warn(\"getPort() failed, probably Hazelcast not fully booted yet, will retry (attempt \" + i + \" of 5)\", e);" +
      "      try {" +
      "        Thread.sleep(2000l);" +
      "      } catch (InterruptedException ie) {" +
      "      }" +
      "    }" +
      "  }" +
      "  return jrGetPortOriginal();" +
      "}"
     , ctClass));
  }
}
