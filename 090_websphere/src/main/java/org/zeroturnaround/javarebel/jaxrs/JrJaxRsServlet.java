package org.zeroturnaround.javarebel.jaxrs;

import java.lang.ref.WeakReference;

/**
 * A JAX-RS servlet as the reloaders know it: its servlet context, name and application class. The
 * context is held weakly, so a registration doesn't keep an undeployed application alive.
 */
public class JrJaxRsServlet {

  private final WeakReference<Object> servletContext;
  private final String servletName;
  private final Class applicationClass;

  public JrJaxRsServlet(Object servletContext, String servletName, Class applicationClass) {
    this.servletContext = new WeakReference<Object>(servletContext);
    this.servletName = servletName;
    this.applicationClass = applicationClass;
  }

  public Object getServletContext() {
    return servletContext.get();
  }

  public String getServletName() {
    return servletName;
  }

  public Class getApplicationClass() {
    return applicationClass;
  }

  public String toString() {
    return getClass().getSimpleName() + "[" + servletName + ", " + (applicationClass == null ? null : applicationClass.getName()) + "]";
  }
}
