package org.zeroturnaround.javarebel.jaxrs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The JAX-RS servlets registered by a container integration, one registry for each key (such as
 * "WAS"). Servlet contexts are compared by identity; registrations of contexts no longer alive
 * are dropped.
 */
public class JrJaxRsServletRegistry {

  private static final Map<String, JrJaxRsServletRegistry> registries = new HashMap<String, JrJaxRsServletRegistry>();

  private final List<JrJaxRsServlet> registrations = new ArrayList<JrJaxRsServlet>();

  public static synchronized JrJaxRsServletRegistry getInstance(String key) {
    JrJaxRsServletRegistry registry = registries.get(key);
    if (registry == null) {
      registry = new JrJaxRsServletRegistry();
      registries.put(key, registry);
    }
    return registry;
  }

  public static void addRegistration(JrJaxRsServlet servlet, String key) {
    JrJaxRsServletRegistry registry = getInstance(key);
    synchronized (registry) {
      registry.registrations.add(servlet);
    }
  }

  public Set<JrJaxRsServlet> getRegistrationsByContext(Object servletContext) {
    return new LinkedHashSet<JrJaxRsServlet>(find(servletContext, null));
  }

  public List<JrJaxRsServlet> getRegistrationsByClass(Class applicationClass) {
    return find(null, applicationClass);
  }

  public Set<JrJaxRsServlet> getRegistrationsByContextAndClass(Object servletContext, Class applicationClass) {
    return new LinkedHashSet<JrJaxRsServlet>(find(servletContext, applicationClass));
  }

  /** A null context or class matches any. */
  private synchronized List<JrJaxRsServlet> find(Object servletContext, Class applicationClass) {
    List<JrJaxRsServlet> result = new ArrayList<JrJaxRsServlet>();
    for (int i = registrations.size() - 1; i >= 0; i--) {
      JrJaxRsServlet servlet = registrations.get(i);
      Object context = servlet.getServletContext();
      if (context == null) {
        registrations.remove(i);
      }
      else if ((servletContext == null || servletContext == context)
          && (applicationClass == null || applicationClass == servlet.getApplicationClass())) {
        result.add(0, servlet);
      }
    }
    return result;
  }
}
