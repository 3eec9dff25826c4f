package org.zeroturnaround.jrebel.integration.eclipselinkmoxy.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MOXyJsonProviderCBP extends JavassistClassBytecodeProcessor {

  /**
   * The clear runs at the start of every getJAXBContext call, so each call pays for building a
   * fresh context.
   */
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ct) throws Exception {
    // Drop cached JAXB contexts so each lookup builds one from the current classes
    ct.getDeclaredMethod("getJAXBContext").insertBefore("contextCache.clear();");
  }

}
