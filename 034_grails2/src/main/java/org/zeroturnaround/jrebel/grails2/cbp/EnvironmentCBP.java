package org.zeroturnaround.jrebel.grails2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Forces development mode (see Grails2Plugin.preinit): isDevelopmentMode() no longer also asks
 * for a development environment, no war deployment and a Grails home.
 */
public class EnvironmentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("isDevelopmentMode").setBody("{ return true; }");
  }
}
