package org.zeroturnaround.jrebel.grails4.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * The adapter keeps controller instances in controllerCache; after a reload a controller's bean is
 * registered again (Grails4Reloader.handleControllerOnChange), so the cache is emptied.
 */
public class UrlMappingsInfoHandlerAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(CacheCleaner.class.getName()));
    CBPs.process(cp, ctClass).insertAfterLeafCtors("IntegrationFactory.getInstance().addCacheCleaner($0);");
    ctClass.addMethod(CtNewMethod.make(
        "public void jrClearCache() {" +
        "  if (this.controllerCache != null) {" +
        "    this.controllerCache.clear();" +
        "  }" +
        "}", ctClass));
  }
}
