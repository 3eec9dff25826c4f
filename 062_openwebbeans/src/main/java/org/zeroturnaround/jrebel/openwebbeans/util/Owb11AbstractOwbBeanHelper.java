/*
 * Refreshes injection on a bean, adding an EJB-aware step when constructed with the flag set:
 * injection points are redefined through an EjbBeanCreatorImpl and instances are injected through
 * the EJB bean context, each before the inherited handling runs.
 */
package org.zeroturnaround.jrebel.openwebbeans.util;

import javax.enterprise.context.spi.CreationalContext;

import org.apache.openejb.cdi.CdiEjbBean;
import org.apache.webbeans.ejb.common.component.EjbBeanCreatorImpl;
import org.zeroturnaround.jrebel.openwebbeans.cbp.JrAbstractOwbBean;

public class Owb11AbstractOwbBeanHelper extends AbstractOwbBeanHelper {
  /**
   * Fixed at construction; selects whether the nested helper is consulted at all.
   */
  private final boolean isCDIBean;

  public Owb11AbstractOwbBeanHelper(JrAbstractOwbBean bean, boolean isCDIBean) {
    super(bean);
    this.isCDIBean = isCDIBean;
  }

  @Override
  public void reinjectInjectionPoints() {
    // Returns early when isDirty reports false, so neither redefinition nor the superclass pass
    // runs.
    if(!isDirty()) {
      return;
    }

    if (isCDIBean) {
      // It will redefine all owner bean's injection points
      CdiEjbBeanHelper.redefineInjectionPoints(bean);
    }

    super.reinjectInjectionPoints();
  }

  @Override
  protected void reinject(Object instance, Object creationalContext) {
    if (isCDIBean) {
      // inject through the EJB bean context
      CdiEjbBeanHelper.reinject(bean, instance, creationalContext);
    }

    // Runs whatever the flag, so with it set the instance is injected twice: first through the
    // bean context, then by the superclass.
    super.reinject(instance, creationalContext);
  }

  /**
   * Both methods do nothing unless the bean is a CdiEjbBean, leaving only the superclass behavior.
   */
  private static final class CdiEjbBeanHelper{
    public static void redefineInjectionPoints(Object bean) {
      if(bean instanceof CdiEjbBean) {
        EjbBeanCreatorImpl creator = new EjbBeanCreatorImpl((CdiEjbBean) bean);
        creator.defineInjectedFields();
        creator.defineInjectedMethods();
      }
    }

    public static void reinject(Object bean, Object instance, Object creationalContext) {
      // The unchecked cast throws ClassCastException if the context is not a CreationalContext.
      if(bean instanceof CdiEjbBean) {
        ((CdiEjbBean)bean).getBeanContext().inject(instance, (CreationalContext)creationalContext);
      }
    }
  }
}
