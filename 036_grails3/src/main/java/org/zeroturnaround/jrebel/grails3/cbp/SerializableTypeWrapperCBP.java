/*
 * Passes Spring's SerializableTypeWrapper cache to SerializableTypeWrapperCacheCleaner.init when
 * the class is initialized.
 */
package org.zeroturnaround.jrebel.grails3.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.grails3.util.SerializableTypeWrapperCacheCleaner;

public class SerializableTypeWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // A class without a declared field named cache is left unchanged. Otherwise the init call is
    // added at the end of the static initializer.
    if (JavassistUtil.hasDeclaredField(ctClass, "cache")) {
      ctClass.getClassInitializer().insertAfter(SerializableTypeWrapperCacheCleaner.class.getName()+".init(cache);");
    }
  }

}
