/*
 * Adds cache cleaning to CachingModelPropertiesProvider and records each ModelContext passed to
 * propertiesFor.
 */
package org.zeroturnaround.jrebel.springfox.schema.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Cache Cleaner for springfox.documentation.schema.property.CachingModelPropertiesProvider.
 */
public class CachingModelPropertiesProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CachingModelCommon.addCacheCleaner(cp, ctClass);
    // $2 is the second argument, here the ModelContext; registering it on entry maps its class
    // before the cache is consulted.
    ctClass.getDeclaredMethod("propertiesFor").insertBefore("jrRegisterModel($2);");
  }
}
