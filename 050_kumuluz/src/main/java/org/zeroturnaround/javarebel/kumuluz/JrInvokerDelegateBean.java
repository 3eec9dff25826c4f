package org.zeroturnaround.javarebel.kumuluz;

/**
 * A rest client delegate bean that takes the bean manager of the extension that creates it
 * (RestClientExtensionCBP hands it over right after the bean is built).
 */
public interface JrInvokerDelegateBean {

  void initialize(Object beanManager);
}
