/*
 * Bean-manager operations keyed by class name: finding a bean, working out changed beans from a
 * validated set, and removing a changed class from the bean, decorator and interceptor sets, along
 * with lookups for cached proxies and contexts by scope.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.util.Set;

public interface JrBeanManagerImpl {
  public JrAbstractOwbBean jrGetBeanByBeanClassName(String beanClass);
  
  public Set<?> getChangedBeans(Set<?> validatedBeans);
  
  public void jrCleanBeansByBeanClassName(String changedClassName);

  public Set<?> cleanDecorators(String changedClass, Set<?> decorators);

  public Set<?> cleanInterceptors(String changedClass, Set<?> interceptors);

  public Object jrGetCachedProxy(Object bean);

  public JrAbstractContext getJrContext(Class<?> scopeType);
}
