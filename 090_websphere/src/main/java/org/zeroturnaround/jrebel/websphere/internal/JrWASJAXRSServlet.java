/*
 * Registry entry for a WebSphere JAX-RS servlet that, besides the fields kept by JrJaxRsServlet,
 * holds the endpoint, the rest servlet and its config, so JrJaxRsModuleInfoReloader can mark the
 * servlet dirty and rewrite application paths.
 */
package org.zeroturnaround.jrebel.websphere.internal;

import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.was.jaxrs.JrIBMRestServlet;
import org.zeroturnaround.javarebel.was.jaxrs.JrJaxRsWebEndpoint;

public class JrWASJAXRSServlet extends JrJaxRsServlet {

  private final JrJaxRsWebEndpoint endpoint;

  private final JrIBMRestServlet servlet;

  /**
   * Kept untyped; the reloader changes the mapping only when it is a WasRebelServletConfig.
   */
  private final Object servletConfig;

  protected JrWASJAXRSServlet(Object servletContext, String servletName, Class applicationClass, JrJaxRsWebEndpoint endpoint, Object servletConfig, JrIBMRestServlet servlet) {
    super(servletContext, servletName, applicationClass);
    this.endpoint = endpoint;
    this.servlet = servlet;
    this.servletConfig = servletConfig;
  }

  public JrJaxRsWebEndpoint getEndpoint() {
    return endpoint;
  }

  public JrIBMRestServlet getServlet() {
    return servlet;
  }

  public Object getServletConfig() {
    return servletConfig;
  }
}
