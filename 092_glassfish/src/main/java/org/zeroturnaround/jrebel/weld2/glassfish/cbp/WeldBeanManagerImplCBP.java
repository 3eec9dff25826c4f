package org.zeroturnaround.jrebel.weld2.glassfish.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.JrBasicBeanManagerImpl;

/**
 * Makes Weld's BeanManagerImpl a JrBasicBeanManagerImpl: markDirty drops the annotated type Weld
 * holds for the class (with its enhanced type) and Weld's cached reflection data, so the next
 * createAnnotatedType reads the reloaded class.
 */
public class WeldBeanManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBasicBeanManagerImpl.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public void markDirty(Class klass) {" +
        "  disposeAnnotatedType(klass, null);" +
        // the annotations of the class and its members, cached by Class, Field and Method
        "  Object cache = getServices().get(org.jboss.weld.resources.ReflectionCache.class);" +
        "  if (cache instanceof org.jboss.weld.bootstrap.api.BootstrapService)" +
        "    ((org.jboss.weld.bootstrap.api.BootstrapService) cache).cleanupAfterBoot();" +
        "}", ctClass));
  }

}
