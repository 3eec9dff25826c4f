/*
 * Keeps a weak reference to an object whose class JRebel can reload and injects its CDI
 * dependencies again after a class event. registerManagedObject builds a helper only for a
 * JrBasicBeanManagerImpl and a reloadable class, and the constructor subscribes the helper to
 * reload events for that class. onClassEvent sets the dirty flag and tells the bean manager which
 * class changed. reinject then clears the flag and injects inside the GlassFish context captured
 * at construction, trying the Jakarta CDI API first and the javax API otherwise.
 */
package org.zeroturnaround.jrebel.weld2.glassfish;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.jrebel.core.weld.JrBasicBeanManagerImpl;
import org.zeroturnaround.jrebel.core.weld.glassfish.GlassfishUtil;
import org.zeroturnaround.jrebel.core.weld.glassfish.JrReinjectableInstance;

public class GlassfishJCDIHelper extends ClassEventListenerAdapter implements JrReinjectableInstance {

  private final Class<Object> managedClass;
  private final JrBasicBeanManagerImpl beanManager;
  /**
   * Weak, so the helper does not keep the object alive; once it is collected, reinject returns
   * false.
   */
  private final WeakReference<?> managedObjectRef;
  /**
   * Context current when the helper was built; when null, injection runs without entering any
   * context.
   */
  private final Object context;
  // volatile is a mem fence used to ensure no re-ordering instructions are performed.
  private volatile boolean isDirty = false;

  /**
   * The helper becomes a reload listener as soon as it is constructed, before
   * registerManagedObject hands it to GlassfishUtil.
   */
  private GlassfishJCDIHelper(JrBasicBeanManagerImpl beanManager, Class<Object> managedClass, Object managedObject) {
    this.managedClass = managedClass;
    this.beanManager = beanManager;
    this.managedObjectRef = new WeakReference<Object>(managedObject);
    this.context = GlassfishUtil.getCurrentContext();
    ReloaderFactory.getInstance().addClassReloadListener(managedClass, this);
  }

  public static void registerManagedObject(Object beanManager, Class<Object> managedClass, Object managedObject) {
    // For any other bean manager or a non-reloadable class, no helper is created and the object is
    // not tracked.
    if (beanManager instanceof JrBasicBeanManagerImpl && ReloaderFactory.getInstance().isReloadableClass(managedClass)) {
      GlassfishUtil.registerManagedObject(beanManager, new GlassfishJCDIHelper((JrBasicBeanManagerImpl) beanManager, managedClass, managedObject));
    }
  }

  public Class<?> getManagedClass() {
    return managedClass;
  }

  /**
   * Returns false only when the object was collected; a clean object or a finished injection both
   * give true.
   */
  public boolean reinject() {
    final Object managedObject = managedObjectRef.get();

    // Might be GC'ed
    if (managedObject == null) {
      return false;
    }

    // No need to inject as not dirty
    if (!isDirty) {
      return true;
    }
    // Cleared before injecting, so a class event that arrives during injection sets the flag again
    // for the next call.
    isDirty = false;

    // The finally exits the context even when injection throws, keeping enter and exit paired.
    try {
      if (context != null) {
        GlassfishUtil.enterContext(context);
      }

      // Falls back to javax when the bean manager is not a Jakarta one or Jakarta classes cannot
      // be loaded.
      if (!jakartaInject(managedObject)) {
        javaxInject(managedObject);
      }
    }
    finally {
      if (context != null) {
        GlassfishUtil.exitContext(context);
      }
    }

    return true; // Might be GC'd by now, don't care
  }

  /**
   * Any event type marks this object dirty, tells the bean manager which class changed and injects
   * the object again.
   */
  public void onClassEvent(int eventType, Class<?> klass) {
    // Must come before reinject, which otherwise returns early without injecting.
    isDirty = true;
    beanManager.markDirty(klass);
    reinject();
  }

  private boolean jakartaInject(Object managedObject) {
    try {
      if (!(beanManager instanceof jakarta.enterprise.inject.spi.BeanManager)) {
        return false;
      }
      jakarta.enterprise.inject.spi.BeanManager beanManager = (jakarta.enterprise.inject.spi.BeanManager) this.beanManager;
      jakarta.enterprise.inject.spi.AnnotatedType<Object> annotatedType = beanManager.createAnnotatedType(managedClass);
      // A null bean asks for an injection target for a non-contextual instance.
      jakarta.enterprise.inject.spi.InjectionTarget<Object> it = beanManager.getInjectionTargetFactory(annotatedType).createInjectionTarget(null);
      jakarta.enterprise.context.spi.CreationalContext<Object> cc = beanManager.createCreationalContext(null);
      it.inject(managedObject, cc);
      return true;
    }
    catch (NoClassDefFoundError e) {
      // We are missing Jakarta classes, so we are not with a compatible version of Jakarta CDI runtime.
      return false;
    }
  }

  private void javaxInject(Object managedObject) {
    javax.enterprise.inject.spi.BeanManager beanManager = (javax.enterprise.inject.spi.BeanManager) this.beanManager;
    // The javax path builds the target straight from the bean manager instead of through a
    // factory.
    javax.enterprise.inject.spi.AnnotatedType<Object> annotatedType = beanManager.createAnnotatedType(managedClass);
    javax.enterprise.inject.spi.InjectionTarget<Object> it = beanManager.createInjectionTarget(annotatedType);
    javax.enterprise.context.spi.CreationalContext<Object> cc = beanManager.createCreationalContext(null);
    it.inject(managedObject, cc);
  }

}
