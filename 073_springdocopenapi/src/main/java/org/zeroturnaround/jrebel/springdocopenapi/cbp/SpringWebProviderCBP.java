/*
 * Patches SpringWebProvider the same way as OpenAPIService, except that its jrClearCache sets
 * handlerMethods to null instead of clearing a collection.
 */
package org.zeroturnaround.jrebel.springdocopenapi.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SpringWebProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(CacheCleaner.class.getName()));

    // In Javassist, $0 is the new instance, so every constructed provider is registered with the
    // integration.
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
      "IntegrationFactory.getInstance().addCacheCleaner($0);"
    );

    // Writes null to handlerMethods, so compiling this body requires that field to exist and be
    // assignable in SpringWebProvider.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrClearCache() {"
      +
      "  this.handlerMethods = null;"
      +
      "}",
      ctClass
    ));

  }
}
