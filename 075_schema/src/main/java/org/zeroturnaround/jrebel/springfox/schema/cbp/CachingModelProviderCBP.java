/*
 * Adds cache cleaning to CachingModelProvider and records the ModelContext passed to each modelFor
 * call.
 */
package org.zeroturnaround.jrebel.springfox.schema.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Cache Cleaner for springfox.documentation.schema.CachingModelProvider.
 */
public class CachingModelProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CachingModelCommon.addCacheCleaner(cp, ctClass);
    // $1, the first argument, is registered before the body runs, so a later class event can evict
    // its cache entry.
    ctClass.getDeclaredMethod("modelFor").insertBefore("jrRegisterModel($1);");
  }
}
