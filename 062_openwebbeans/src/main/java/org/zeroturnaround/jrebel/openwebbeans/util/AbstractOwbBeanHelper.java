package org.zeroturnaround.jrebel.openwebbeans.util;

import javax.enterprise.context.spi.CreationalContext;

import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAbstractOwbBean;

/**
 * The per-bean reload state that AbstractOwbBeanCBP puts into each bean. The code it generates
 * passes the creational context untyped.
 */
public class AbstractOwbBeanHelper extends org.zeroturnaround.jrebel.openwebbeans.cbp.AbstractOwbBeanHelper {

  public AbstractOwbBeanHelper(JrAbstractOwbBean bean) {
    super(bean);
  }

  public void registerInstance(Object instance, Object creationalContext) {
    registerInstance(instance, (CreationalContext<?>) creationalContext);
  }
}
