/*
 * Makes web-module metadata a RebelApplicationHolder by delegating to its configuration. The added
 * getRebelApplication calls the class's own getConfiguration and returns that object's
 * RebelApplication when the configuration is itself a holder. Otherwise it returns null, which
 * includes the case where getConfiguration returns null, since instanceof is false for null.
 */
package org.zeroturnaround.jrebel.websphere.servlet.was;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.common.RebelApplication;
import org.zeroturnaround.jrebel.websphere.common.RebelApplicationHolder;

public class WebModuleMetaDataImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(RebelApplication.class.getName());
    cp.importPackage(RebelApplicationHolder.class.getName());
    ctClass.addInterface(cp.get(RebelApplicationHolder.class.getName()));

    ctClass.addMethod(CtMethod.make("public RebelApplication getRebelApplication() {" +
                     "  Object webappConfig = getConfiguration();" +
                     "  if (webappConfig instanceof RebelApplicationHolder) {" +
                     "    return ((RebelApplicationHolder) webappConfig).getRebelApplication();" +
                     "  }" +
                     "  return null;" +
                     "}", ctClass));
  }
}
