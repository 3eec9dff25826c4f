/*
 * Before addEnterpriseBean(EnterpriseBean) runs, passes its argument to
 * OpenEjbReloader.markEnterpriseBean, so the reloader sees each enterprise bean added through this
 * method.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EjbJarCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("addEnterpriseBean", cp.get(new String[] {"org.apache.openejb.jee.EnterpriseBean"}))
      .insertBefore("" + OpenEjbReloader.class.getName() + ".markEnterpriseBean($1);");
  }

}
