/*
 * Patches OpenAPIService so each instance registers itself as a JRebel cache cleaner when it is
 * constructed. It also gives the class a jrClearCache method that empties its cachedOpenAPI field.
 */
package org.zeroturnaround.jrebel.springdocopenapi.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class OpenAPIServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Lets the injected snippets name IntegrationFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(CacheCleaner.class.getName()));

    CBPs.process(cp, ctClass).insertAfterLeafCtors(
        "IntegrationFactory.getInstance().addCacheCleaner($0);"
    );

    // Compiling this body requires the patched class to have a cachedOpenAPI field with a clear()
    // method.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrClearCache() {"
        +
        "  this.cachedOpenAPI.clear();"
        +
        "}",
        ctClass
    ));

  }
}
