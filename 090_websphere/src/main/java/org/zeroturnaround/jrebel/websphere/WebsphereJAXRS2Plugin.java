/*
 * JRebel plugin that lets JAX-RS 2 endpoints on WebSphere and Open Liberty be reloaded. preinit
 * registers one bytecode processor per server class that needs patching, so each class is
 * rewritten as it loads. checkDependencies decides whether the plugin turns on at all, based on
 * which server classes the class resource source can find. The remaining getters give fixed
 * identity and description strings.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.jrebel.websphere.cbp.EndpointInfoCBP;
import org.zeroturnaround.jrebel.websphere.cbp.IBMRestServletCBP;
import org.zeroturnaround.jrebel.websphere.cbp.JAXRS20ComponentImplCBP;
import org.zeroturnaround.jrebel.websphere.cbp.JAXRSWebExtFactoryCBP;
import org.zeroturnaround.jrebel.websphere.cbp.JaxRsExtensionFactoryCBP;
import org.zeroturnaround.jrebel.websphere.cbp.JaxRsModuleInfoCBP;
import org.zeroturnaround.jrebel.websphere.cbp.JaxRsWebEndpointImplCBP;
import org.zeroturnaround.jrebel.websphere.cbp.JaxRsWebEndpointPublisherCBP;
import org.zeroturnaround.jrebel.websphere.cbp.JaxRsWebModuleInfoBuilderCBP;
import org.zeroturnaround.jrebel.websphere.cbp.RESTfulServletContainerInitializerCBP;

public class WebsphereJAXRS2Plugin implements Plugin {
    public static final String PRODUCT_PREFIX = "WebSphere";

    public void preinit() {
        Integration integration = IntegrationFactory.getInstance();
        // The plugin's own class loader is passed to every registration below except the first.
        ClassLoader cl = WebsphereJAXRS2Plugin.class.getClassLoader();
        // IBMRestServlet is registered without the class loader argument that the other
        // registrations use.
        integration.addIntegrationProcessor("com.ibm.websphere.jaxrs.server.IBMRestServlet", new IBMRestServletCBP());
        integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.server.JaxRsWebEndpointImpl", new JaxRsWebEndpointImplCBP());
        integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.metadata.EndpointInfo", new EndpointInfoCBP());
        // Two class names share one processor, so the builder is patched under either package it
        // may live in.
        integration.addIntegrationProcessor(cl, new String[]{"com.ibm.ws.jaxrs20.metadata.builder.JaxRsWebModuleInfoBuilder", "com.ibm.ws.jaxrs20.server.component.JaxRsWebModuleInfoBuilder"}, new JaxRsWebModuleInfoBuilderCBP());
        integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.metadata.JaxRsModuleInfo", new JaxRsModuleInfoCBP());
        integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.component.JAXRS20ComponentImpl", new JAXRS20ComponentImplCBP());
        integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.server.component.JaxRsWebEndpointPublisher", new JaxRsWebEndpointPublisherCBP());
        integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.wc.ext.JAXRSWebExtFactory", new JAXRSWebExtFactoryCBP());
        integration.addIntegrationProcessor(cl, "com.ibm.ws.jaxrs20.server.component.JaxRsExtensionFactory", new JaxRsExtensionFactoryCBP());
        // RESTEasy initializer under its two possible package names, both handled by the same
        // processor.
        integration.addIntegrationProcessor(cl, new String[]{"io.openliberty.org.jboss.resteasy.common.component.RESTfulServletContainerInitializer", "io.openliberty.org.jboss.resteasy.server.component.RESTfulServletContainerInitializer"}, new RESTfulServletContainerInitializerCBP());
    }

    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
        Resource classResource = crs.getClassResource("org.apache.wink.server.internal.servlet.RestServlet");
        Resource ibmResource = crs.getClassResource("com.ibm.websphere.jaxrs.server.IBMRestServlet");
        Resource endpointResource = crs.getClassResource("com.ibm.ws.jaxrs20.metadata.EndpointInfo");
        Resource resteasyInitializer = crs.getClassResource("io.openliberty.org.jboss.resteasy.common.component.RESTfulServletContainerInitializer");
        Resource resteasyInitalizerWlp = crs.getClassResource("io.openliberty.org.jboss.resteasy.server.component.RESTfulServletContainerInitializer");
        // If neither IBMRestServlet nor EndpointInfo is present, the plugin is enabled only when a
        // RESTEasy initializer exists. Otherwise it is enabled when Wink's RestServlet is absent
        // or a RESTEasy initializer exists. For example, IBMRestServlet plus Wink RestServlet with
        // no RESTEasy initializer returns false, and IBMRestServlet alone returns true.
        return (ibmResource == null && endpointResource == null) ? resteasyInitializer != null || resteasyInitalizerWlp != null : classResource == null || resteasyInitializer != null || resteasyInitalizerWlp != null;
    }

    public String getDescription() {
        // HTML list item, so the text is embedded in a larger list.
        return "<li>Supports reloading JAX-RS 2 endpoints.</li>";
    }

    public String getId() {
        return "websphere_plugin";
    }

    public String getName() {
        return "Websphere JAX-RS 2 Plugin";
    }

    public String getAuthor() {
        return null;
    }

    public String getWebsite() {
        return null;
    }
}
