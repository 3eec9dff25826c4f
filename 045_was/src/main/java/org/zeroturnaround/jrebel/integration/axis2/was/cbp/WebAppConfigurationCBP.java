/*
 * Marks the web app configuration class as implementing JrWebAppConfig and adds no fields or
 * methods, so other code can reach its instances through that interface.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWebAppConfig;

public class WebAppConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.getCtClass(JrWebAppConfig.class.getName()));
  }
}
