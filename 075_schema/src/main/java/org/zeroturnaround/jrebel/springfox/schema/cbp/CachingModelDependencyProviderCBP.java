/*
 * Adds cache cleaning to CachingModelDependencyProvider and records the ModelContext passed as the
 * first argument of each dependentModels call.
 */
package org.zeroturnaround.jrebel.springfox.schema.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Cache Cleaner for springfox.documentation.schema.CachingModelDependencyProvider.
 */
public class CachingModelDependencyProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CachingModelCommon.addCacheCleaner(cp, ctClass);
    // This runs before the method body, so the class is mapped to its context before the cache is
    // consulted.
    ctClass.getDeclaredMethod("dependentModels").insertBefore("jrRegisterModel($1);");
  }
}
