/*
 * Rebuilds the web-service servlet adapters of a Spring-configured Metro servlet when an endpoint
 * implementation class or the SpringBinding class has changed. run locks the delegate and asks the
 * bean tracker for the current set of changed classes. It compares that set with each current
 * adapter's implementation class. On a match it destroys the SpringBinding singletons and fetches
 * them again from the bean factory, so Spring builds new instances. Each binding then fills a
 * fresh ServletAdapterList, and that list goes to the delegate. create builds an instance from the
 * web application context and the servlet delegate.
 */
package org.zeroturnaround.jrebel.spring.metro;

import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.SpringBinding;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.spring.JrMetroServletDelegate;

public class WSReloader implements Runnable {

  /**
   * Loaded by name through this class's own loader in getBeanTracker; the instance is used only as
   * an Iterator yielding sets of changed classes.
   */
  private static final String BEAN_TRACKER_CLASS = "org.zeroturnaround.javarebel.integration.spring.beans.BeanEventTracker";
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring-Metro");

  private final ListableBeanFactory beanFactory;
  private final ServletContext servletContext;
  private final JrMetroServletDelegate delegate;
  /**
   * Consumed in endpointHasChanged; a false hasNext ends the check with no reload.
   */
  private final Iterator<Set<Class<?>>> beanTracker;

  public WSReloader(ListableBeanFactory beanFactory, ServletContext servletContext, JrMetroServletDelegate delegate) {
    this.beanFactory = beanFactory;
    this.servletContext = servletContext;
    this.delegate = delegate;
    this.beanTracker = getBeanTracker();
  }

  public void run() {
    // Locks the same monitor as the woven synchronized getTarget and updateAdapters methods, so a
    // rebuild never interleaves with request routing.
    synchronized (delegate) {
      StopWatch sw = log.createStopWatch("WSReloader#run");
      try {
        if (!endpointHasChanged())
          return;
        log.infoEcho("reloading metro bindings");
        ServletAdapterList adapters = recreateAdapters(beanFactory, servletContext);
        delegate.updateAdapters(adapters);
      } catch (Throwable e) {
        log.error("reloading metro bindings failed", e);
      }
      finally {
        sw.stop();
      }
    }
  }

  /**
   * Takes at most one set from the tracker per call. Returns true if any current adapter's
   * implementation class is in it, or if SpringBinding itself is. Example: set {OrderService} with
   * an adapter implemented by OrderService gives true, while an empty set gives false.
   */
  private boolean endpointHasChanged() throws Exception {
    //noinspection SimplifiableIfStatement
    if (!beanTracker.hasNext())
      return false;

    Set<Class<?>> changedClasses = beanTracker.next();
    log.trace("changed classes: " + changedClasses.toString());

    // getAdapters is the woven method returning a raw List, hence the Object loop variable and the
    // cast.
    for (Object adapter : delegate.getAdapters()) {
      Class<?> impl = ((ServletAdapter) adapter).getEndpoint().getImplementationClass();
      if (changedClasses.contains(impl))
        return true;
    }
    return changedClasses.contains(SpringBinding.class);
  }

  @SuppressWarnings({"unchecked"})
  private ServletAdapterList recreateAdapters(ListableBeanFactory beanFactory, ServletContext servletContext) {
    // Assumes the factory is a DefaultSingletonBeanRegistry; otherwise the ClassCastException
    // reaches run's catch and is logged.
    DefaultSingletonBeanRegistry singletonRegistry = (DefaultSingletonBeanRegistry) beanFactory;
    // Destroying first makes the following getBeansOfType create the bindings again instead of
    // returning the cached instances.
    for (String binding : getExistingBindingNames(beanFactory)) {
      singletonRegistry.destroySingleton(binding);
    }

    ServletAdapterList adapters = new ServletAdapterList(servletContext);
    for (SpringBinding binding : beanFactory.getBeansOfType(SpringBinding.class).values()) {
      binding.create(adapters);
    }
    return adapters;
  }

  /**
   * Collects the names of all SpringBinding beans into a separate set before any of them is
   * destroyed.
   */
  private Set<String> getExistingBindingNames(ListableBeanFactory beanFactory) {
    Set<String> bindingNames = new HashSet<String>();
    bindingNames.addAll(beanFactory.getBeansOfType(SpringBinding.class).keySet());
    return bindingNames;
  }

  @SuppressWarnings({"unchecked"})
  private Iterator<Set<Class<?>>> getBeanTracker() {
    try {
      return (Iterator<Set<Class<?>>>) getClass().getClassLoader().loadClass(BEAN_TRACKER_CLASS).newInstance();
    } catch (Exception e) {
      throw new RuntimeException("bean tracking disabled in " + servletContext, e);
    }
  }

  /**
   * Returns null on any failure, such as a delegate not woven as JrMetroServletDelegate or a
   * context that is not an AbstractApplicationContext. The woven getTarget then skips reloading
   * because the reloader field stays null.
   */
  public static Runnable create(WebApplicationContext appContext, WSServletDelegate delegate) {
    try {
      JrMetroServletDelegate jrDelegate = (JrMetroServletDelegate) delegate;
      ListableBeanFactory beanFactory = ((AbstractApplicationContext) appContext).getBeanFactory();
      ServletContext servletContext = appContext.getServletContext();
      return new WSReloader(beanFactory, servletContext, jrDelegate);
    } catch (Throwable t) {
      log.error("error creating WSReloader", t);
      return null;
    }
  }

}
