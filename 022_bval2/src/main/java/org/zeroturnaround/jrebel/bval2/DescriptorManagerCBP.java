/*
 * Rewrites the class it is attached to so that each instance empties beanDescriptors, and
 * knownUnconstrainedTypes where declared, whenever the reloader reports a class event of any type
 * for any class. Instances become ClassEventListeners registered with the reloader after
 * construction. The listener methods are added as compiled source strings.
 */
package org.zeroturnaround.jrebel.bval2;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DescriptorManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(ReloaderFactory.class.getName());
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    // Only constructors that call super register the instance. A constructor that delegates
    // through this(...) reaches one of them, so each instance is registered once.
    for(CtConstructor c : ctClass.getDeclaredConstructors()) {
      if(c.callsSuper()) {
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
      }
    }
    
    // drop cached data whenever a class is reloaded; knownUnconstrainedTypes only exists in some versions
    ctClass.addMethod(CtMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
        "  beanDescriptors.clear();" +
        "  " + (JavassistUtil.hasDeclaredField(ctClass, "knownUnconstrainedTypes") ? "knownUnconstrainedTypes.clear();" : "") +
      "}", ctClass));


    // Added next to onClassEvent with a fixed 0, the same value the other two processors return.
    ctClass.addMethod(CtMethod.make(
        "public int priority() {" +
        "  return 0;" +
        "}", ctClass));
  }
}
