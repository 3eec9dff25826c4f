/*
 * Makes the web container implement JrWebContainer, adds jrClearCache to empty its _cacheMap
 * field, and registers each new container with Axis2WasReloader.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.Axis2WasReloader;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrWebContainer;

public class WebContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage("org.zeroturnaround.javarebel");
    
    ctClass.addInterface(cp.get(JrWebContainer.class.getName()));
    
    ctClass.addMethod(CtNewMethod.make(
      "public void jrClearCache() {" +
          "  _cacheMap.clear();" +
          "}", ctClass));

    for (CtConstructor ct : ctClass.getDeclaredConstructors()) {

      // A constructor that delegates to this(...) ends in one that calls super, so registering
      // only in those runs the registration once per object rather than once per constructor in
      // the chain.
      if (ct.callsSuper()) {
        ct.insertAfter(
            "" +
            Axis2WasReloader.class.getName() + ".registerWebContainer($0);"
           );

      }

    }

  }
}
