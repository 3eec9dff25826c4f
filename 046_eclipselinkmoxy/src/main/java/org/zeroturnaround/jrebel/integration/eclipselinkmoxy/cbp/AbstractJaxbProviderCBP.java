package org.zeroturnaround.jrebel.integration.eclipselinkmoxy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractJaxbProviderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Javassist throws if ct declares no getStoredJaxbContext or if the inserted code cannot resolve
   * a jaxbContexts field.
   */
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ct) throws Exception {
    // Drop cached JAXB contexts so each lookup builds one from the current classes
    ct.getDeclaredMethod("getStoredJaxbContext").insertBefore("jaxbContexts.clear();");
  }

}
