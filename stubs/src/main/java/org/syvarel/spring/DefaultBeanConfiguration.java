// Stand-in: a Grails bean builder's bean configuration as the Grails 4 part names it
// (org.syvarel.*), a package root that no registry serves. Compile-time only; the application
// brings the real one.
package org.syvarel.spring;

import org.springframework.beans.factory.support.AbstractBeanDefinition;

public abstract class DefaultBeanConfiguration {

  public abstract void setProperty(String property, Object newValue);

  public abstract AbstractBeanDefinition getBeanDefinition();
}
