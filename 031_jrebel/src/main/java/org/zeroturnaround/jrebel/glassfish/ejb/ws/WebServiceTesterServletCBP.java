/*
 * Replaces the body of the class's declared deleteDir method with an empty block, so every call to
 * it returns at once and removes nothing.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.ws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebServiceTesterServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist throws NotFoundException here when the class declares no deleteDir, so processing
    // fails instead of skipping the class.
    CtMethod method = ctClass.getDeclaredMethod("deleteDir");
    method.setBody("{}");
  }
}
