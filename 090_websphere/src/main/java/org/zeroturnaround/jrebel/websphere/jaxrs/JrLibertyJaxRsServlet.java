/*
 * JAX-RS servlet for Liberty that also carries a WebSphere servlet config. The context, servlet
 * name and application class go to the superclass, while the config is kept here and returned
 * unchanged by getServletConfig.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;

public class JrLibertyJaxRsServlet extends JrJaxRsServlet
{
  private final WasRebelServletConfig servletConfig;

  public JrLibertyJaxRsServlet( RebelServletContext servletContext, String servletName, Class appClazz, WasRebelServletConfig servletConfig )
  {
    super( servletContext, servletName, appClazz );
    this.servletConfig = servletConfig;
  }

  public WasRebelServletConfig getServletConfig()
  {
    return servletConfig;
  }
}
