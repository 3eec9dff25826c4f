/*
 * Registration record that extends JrJaxRsServlet with the WebSphere endpoint, its
 * JrIBMRestServlet and servlet config; JrJaxRsModuleInfoReloader creates it when registering and
 * reads these back to mark servlets dirty and update paths.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs.internal;

import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.was.jaxrs.JrIBMRestServlet;
import org.zeroturnaround.javarebel.was.jaxrs.JrJaxRsWebEndpoint;

public class JrWASJAXRSServlet extends JrJaxRsServlet {

  private final JrJaxRsWebEndpoint endpoint;
  private final JrIBMRestServlet servlet;
  /**
   * Kept as Object; the mapping is updated only when it is a WasRebelServletConfig.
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
