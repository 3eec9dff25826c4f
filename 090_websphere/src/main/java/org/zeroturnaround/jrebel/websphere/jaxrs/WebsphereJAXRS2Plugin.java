/*
 * Teaches the hot-reload integration how to patch the application server's JAX-RS 2 runtime
 * classes so that JAX-RS 2 endpoints can be reloaded. preinit registers one bytecode processor per
 * target class name, and the integration applies it when that class loads. checkDependencies
 * decides whether the plugin runs by probing for four marker classes. The remaining methods return
 * fixed metadata.
 */
package org.zeroturnaround.jrebel.websphere.jaxrs;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.jrebel.websphere.jaxrs.cbp.EndpointInfoCBP;
import org.zeroturnaround.jrebel.websphere.jaxrs.cbp.IBMRestServletCBP;
import org.zeroturnaround.jrebel.websphere.jaxrs.cbp.JAXRS20ComponentImplCBP;
import org.zeroturnaround.jrebel.websphere.jaxrs.cbp.JAXRSWebExtFactoryCBP;
import org.zeroturnaround.jrebel.websphere.jaxrs.cbp.JaxRsExtensionFactoryCBP;
import org.zeroturnaround.jrebel.websphere.jaxrs.cbp.JaxRsModuleInfoCBP;
import org.zeroturnaround.jrebel.websphere.jaxrs.cbp.JaxRsWebEndpointImplCBP;
import org.zeroturnaround.jrebel.websphere.jaxrs.cbp.JaxRsWebEndpointPublisherCBP;
import org.zeroturnaround.jrebel.websphere.jaxrs.cbp.JaxRsWebModuleInfoBuilderCBP;
import org.zeroturnaround.jrebel.websphere.jaxrs.cbp.RESTfulServletContainerInitializerCBP;

public class WebsphereJAXRS2Plugin implements Plugin {

  public final static String PRODUCT_PREFIX = "WebSphere";

  @Override
  public void preinit() {

    Integration integration = IntegrationFactory.getInstance();
    // The plugin's own class loader, passed to every registration below except the first.
    ClassLoader cl = WebsphereJAXRS2Plugin.class.getClassLoader();

    // The only registration that uses the overload without a class loader argument.
    integration.addIntegrationProcessor("com.ibm.websphere.jaxrs.server.IBMRestServlet", new IBMRestServletCBP());

    integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.server.JaxRsWebEndpointImpl", new JaxRsWebEndpointImplCBP());
    integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.metadata.EndpointInfo", new EndpointInfoCBP());
    // One processor instance is registered under two fully qualified names, because the builder
    // class can live in either package. Whichever name is actually loaded gets patched, and a
    // missing name simply never matches.
    integration.addIntegrationProcessor(
            cl,
            new String[] {
              "com.ibm.ws.jaxrs20.metadata.builder.JaxRsWebModuleInfoBuilder",
              "com.ibm.ws.jaxrs20.server.component.JaxRsWebModuleInfoBuilder"
            },
            new JaxRsWebModuleInfoBuilderCBP());
    integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.metadata.JaxRsModuleInfo", new JaxRsModuleInfoCBP());
    integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.component.JAXRS20ComponentImpl", new JAXRS20ComponentImplCBP());
    integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.server.component.JaxRsWebEndpointPublisher", new JaxRsWebEndpointPublisherCBP());
    integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.wc.ext.JAXRSWebExtFactory", new JAXRSWebExtFactoryCBP());
    integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.server.component.JaxRsExtensionFactory", new JaxRsExtensionFactoryCBP());
    // Same two-name pattern: the servlet container initializer is looked up in both the common and
    // the server package.
    integration.addIntegrationProcessor(cl, new String[] {
            "io.openliberty.org.jboss.resteasy.common.component.RESTfulServletContainerInitializer",
            "io.openliberty.org.jboss.resteasy.server.component.RESTfulServletContainerInitializer"
    }, new RESTfulServletContainerInitializerCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Any single non-null resource enables the plugin, so either the servlet class, the
    // EndpointInfo metadata class or one of the two initializer variants is enough. The other
    // patched classes, such as JaxRsWebModuleInfoBuilder, are not probed.
    Resource ibmResource = crs.getClassResource("com.ibm.websphere.jaxrs.server.IBMRestServlet");
    Resource endpointResource = crs.getClassResource("com.ibm.ws.jaxrs20.metadata.EndpointInfo");
    Resource resteasyInitializer = crs.getClassResource("io.openliberty.org.jboss.resteasy.common.component.RESTfulServletContainerInitializer");
    Resource resteasyInitializerWlp = crs.getClassResource("io.openliberty.org.jboss.resteasy.server.component.RESTfulServletContainerInitializer");

    return ((ibmResource != null) || (endpointResource != null) || (resteasyInitializer != null) || (resteasyInitializerWlp != null));
  }

  @Override
  public String getDescription() {
    // An HTML list item fragment, not plain text.
    return "<li>Supports reloading JAX-RS 2 endpoints.</li>";
  }

  @Override
  public String getId() {
    return "websphere_plugin";
  }

  @Override
  public String getName() {
    return "Websphere JAX-RS 2 Plugin";
  }

  @Override
  public String getAuthor() {
    // Both author and website are reported as null.
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }
}
