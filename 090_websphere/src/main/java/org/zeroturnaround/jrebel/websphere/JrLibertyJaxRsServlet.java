/*
 * JAX-RS servlet variant that also keeps the WebSphere servlet config it was built with, returned
 * unchanged by its getter.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;

public class JrLibertyJaxRsServlet extends JrJaxRsServlet {

   /**
    * Set once in the constructor and only read afterwards.
    */
   private final WasRebelServletConfig servletConfig;

   public JrLibertyJaxRsServlet(RebelServletContext servletContext, String servletName, Class appClazz,
      WasRebelServletConfig servletConfig) {
      super(servletContext, servletName, appClazz);
      this.servletConfig = servletConfig;

   }

   public WasRebelServletConfig getServletConfig() {
      return servletConfig;
   }
}
