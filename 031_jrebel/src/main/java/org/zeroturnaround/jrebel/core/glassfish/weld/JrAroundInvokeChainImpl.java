package org.zeroturnaround.jrebel.core.glassfish.weld;

/**
 * An around-invoke chain that is rebuilt from its manager when the bean's class reloads.
 */
public interface JrAroundInvokeChainImpl {
  void prepareUpdate(JrInterceptorManager manager, Object mDesc, Object beanMethod);
}
