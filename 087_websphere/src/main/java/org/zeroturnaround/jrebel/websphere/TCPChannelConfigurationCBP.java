/*
 * Patches the TCP channel configuration class so that getSoReuseAddress returns 1 before its own
 * body can run.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TCPChannelConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // always report address reuse as enabled
    ctClass.getDeclaredMethod("getSoReuseAddress").insertBefore("return 1;");
  }
}
