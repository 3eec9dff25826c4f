package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EnterpriseBeanBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only this three-argument constructor is patched. Javassist inserts the call at the end
    // of the body, after the fields are assigned.
    ctClass.getDeclaredConstructor(cp.get(new String[] {
        "org.apache.openejb.assembler.classic.EnterpriseBeanInfo",
        "org.apache.openejb.ModuleContext",
        "java.util.List",
    })).insertAfter("" + OpenEjbReloader.class.getName() + ".registerEjbInitialInjections(moduleInjections);");
  }

}
