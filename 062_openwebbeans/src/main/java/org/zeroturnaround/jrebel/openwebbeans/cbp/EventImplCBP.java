/*
 * Makes an event class drop its cached observer lists before each reload check. When the class
 * declares all four observer fields, it becomes a Runnable whose run sets them to null, and its
 * constructors register each new instance with ReloaderFactory as a before-reload check. A class
 * lacking any of the four fields is left unchanged.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EventImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredField(ctClass, "observers") &&
        JavassistUtil.hasDeclaredField(ctClass, "asyncObservers") &&
        JavassistUtil.hasDeclaredField(ctClass, "defaultMetadataObservers") &&
        JavassistUtil.hasDeclaredField(ctClass, "defaultMetadataAsyncObservers")){
      
      cp.importPackage(ReloaderFactory.class.getName());
      ctClass.addInterface(cp.get(Runnable.class.getName()));
      
      // Only constructors that call super get the hook; a constructor that delegates to this(...)
      // ends in one that calls super, so each object registers exactly once.
      for (CtConstructor c : ctClass.getDeclaredConstructors()){
        if (c.callsSuper()) {
          c.insertAfter("ReloaderFactory.getInstance().addBeforeReloadCheck(this);");
        }
      }
      
      ctClass.addMethod(CtMethod.make("public void run() {"
          + "  observers = null;"
          + "  asyncObservers = null;"
          + "  defaultMetadataObservers = null;"
          + "  defaultMetadataAsyncObservers = null;"
          + "}", 
          ctClass));
    }
  }
}
