/*
 * Rewrites the class it is attached to so that each instance clears constraintValidatorInfo, and
 * also validators where that field is declared, on every class reload event. Each instance becomes
 * a ClassEventListener registered with the reloader after construction. The listener methods are
 * added as source strings compiled against the class.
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

public class ConstraintCachedCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(ReloaderFactory.class.getName());
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    for(CtConstructor c : ctClass.getDeclaredConstructors()) {
      if(c.callsSuper()) {
        // insertAfter puts the registration at the end of the constructor body, so it happens only
        // after the body has set up the fields that onClassEvent clears.
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
      }
    }
    
    // drop cached data whenever a class is reloaded; the validators field only exists in some versions
    ctClass.addMethod(CtMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
        "  constraintValidatorInfo.clear();" +
        "  " + (JavassistUtil.hasDeclaredField(ctClass, "validators") ? "validators.clear();" : "") +
      "}", ctClass));


    ctClass.addMethod(CtMethod.make(
        "public int priority() {" +
        "  return 0;" +
        "}", ctClass));
  }
}
