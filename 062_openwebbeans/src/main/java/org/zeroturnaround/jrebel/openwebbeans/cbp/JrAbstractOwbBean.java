/*
 * Groups the per-bean hooks: reset and jrCreate, a dirty flag written by markAsDirty and read by
 * isDirty, and tracking of live instances with their creational contexts. It also covers
 * reinjection of injection points and dependencies that can be reset, next to the usual bean
 * getters for scope, class, name, types and injection points.
 */
package org.zeroturnaround.jrebel.openwebbeans.cbp;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

import javax.enterprise.inject.spi.InjectionPoint;

import org.zeroturnaround.jrebel.openwebbeans.util.DeployedBeanSet;

public interface JrAbstractOwbBean extends JrResettable {

  public Class<?> jrGetBeanClass();

  public void reset();

  public void jrCreate(Object creationalContext);

  public void beforeBeanDeploy(DeployedBeanSet validatedBeans);

  public boolean isDirty();

  public void markAsDirty();

  public void registerInstance(Object instance, Object creationalContext);

  public void unregisterInstance(Object instance);

  public void reinjectInjectionPoints();

  public boolean isReInjecting();

  public void addDependency(JrResettable bean);

  public void resetDependencies();

  public Class<? extends Annotation> getScope();

  public Class<?> getBeanClass();

  public boolean isEnabled();

  public String getName();

  public Set<Type> getTypes();

  public Set<InjectionPoint> getInjectionPoints();
}
