package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.openwebbeans.OpenWebBeansReloader;

/**
 * Remembers the EjbModule each EjbJarInfo is built from, so OpenWebBeansReloader finds the module
 * (its finder and beans.xml) of a running lifecycle's jar infos.
 */
public class EjbJarInfoBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("buildInfo", cp.get(new String[] { "org.apache.openejb.config.EjbModule" }))
        .insertAfter("if ($_ != null) " + OpenWebBeansReloader.class.getName() + ".setEjbModule($_, $1);");
  }
}
