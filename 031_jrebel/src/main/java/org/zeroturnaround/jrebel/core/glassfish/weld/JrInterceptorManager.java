package org.zeroturnaround.jrebel.core.glassfish.weld;

/**
 * The EJB interceptor manager, which builds the around-invoke chain of a method again.
 */
public interface JrInterceptorManager {
  Object jrGetAroundInvokeChain(Object mDesc, Object beanMethod);
}
