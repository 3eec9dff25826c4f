/*
 * Extends AbstractOwbBeanHelper so that a bean flagged as a CDI bean also goes through OpenEJB on
 * reinjection. Before the superclass steps it redefines the bean's injected fields and methods and
 * injects the instance through the EJB bean context. CdiEjbBeanHelper holds every direct reference
 * to the OpenEJB and EJB creator classes, and each of its calls does nothing unless the bean is a
 * CdiEjbBean.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import javax.enterprise.context.spi.CreationalContext;

import org.apache.openejb.cdi.CdiEjbBean;
import org.apache.webbeans.ejb.common.component.EjbBeanCreatorImpl;

public class Owb11AbstractOwbBeanHelper extends AbstractOwbBeanHelper {
  private final boolean isCDIBean;

  public Owb11AbstractOwbBeanHelper(JrAbstractOwbBean bean, boolean isCDIBean) {
    super(bean);
    this.isCDIBean = isCDIBean;
  }

  @Override
  public void reinjectInjectionPoints() {
    // Clean beans return at once, so neither EJB redefinition nor the superclass pass runs.
    if (!isDirty()) {
      return;
    }

    if (isCDIBean) {
      CdiEjbBeanHelper.redefineInjectionPoints(bean);
    }
    super.reinjectInjectionPoints();
  }

  @Override
  protected void reinject(Object instance, Object creationalContext) {
    // EJB injection through the bean context runs before, not instead of, the superclass
    // reinjection.
    if (isCDIBean) {
      CdiEjbBeanHelper.reinject(bean, instance, creationalContext);
    }
    super.reinject(instance, creationalContext);
  }

  private final static class CdiEjbBeanHelper {
    public static void redefineInjectionPoints(Object bean) {
      if (bean instanceof CdiEjbBean) {
        EjbBeanCreatorImpl creator = new EjbBeanCreatorImpl((CdiEjbBean<?>)bean);
        creator.defineInjectedFields();
        creator.defineInjectedMethods();
      }
    }

    public static void reinject(Object bean, Object instance, Object creationalContext) {
      if (bean instanceof CdiEjbBean) {
        ((CdiEjbBean)bean).getBeanContext().inject(instance, (CreationalContext<Object>)creationalContext);
      }
    }
  }
}
