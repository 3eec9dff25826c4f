/*
 * Turns the web-app configuration class into a RebelApplication holder through
 * WebsphereUtil.implementHolder, which the helper instrumentation depends on when it casts new
 * configurations to MutableRebelApplicationHolder.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class WebAppConfigurationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    WebsphereUtil.implementHolder(cp, ctClass);
  }

}
