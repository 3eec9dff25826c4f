package org.zeroturnaround.jrebel.openwebbeans.cbp;

/**
 * Added to AnnotatedElementFactory by AnnotatedElementFactoryCBP: drops what it cached for one
 * class.
 */
public interface JrAnnotatedElementFactory {

  void reset(Class<?> klass);
}
