/*
 * Registers each class that declares the $defaultDatabindingWhiteList field for reinitialization
 * on reload, and leaves its bytecode unchanged.
 */
package org.zeroturnaround.jrebel.grails3.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.servlet.util.ReinitClassReloadListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DomainClassCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String WHITE_LIST_FIELD_NAME = "$defaultDatabindingWhiteList";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // When the field is absent this throws NotFoundException, and the catch below makes that a
      // no-op, so only classes with the field reach addClass.
      ctClass.getDeclaredField(WHITE_LIST_FIELD_NAME);
      ReinitClassReloadListener.addClass(ctClass.getName());
    }
    catch (NotFoundException e) {
      //NO-OP
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Caching is turned off, because this processor's only effect is the registration, not a
    // change to bytecode.
    return CachingPolicy.NEVER;
  }
}
