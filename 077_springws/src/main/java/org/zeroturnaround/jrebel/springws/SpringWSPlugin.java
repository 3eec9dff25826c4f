/*
 * Hooks this plugin into Spring Web Services by registering one processor per Spring WS or Spring
 * XML class with the integration service. preinit binds each processor to a fully qualified class
 * name, using the plugin's own class loader. checkDependencies decides whether the plugin applies
 * by checking whether a particular Spring WS class resource exists. The remaining methods return
 * fixed metadata: an id, a display name and an HTML description.
 */
package org.zeroturnaround.jrebel.springws;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.springws.cbp.AbstractAnnotationMethodEndpointMappingCBP;
import org.zeroturnaround.jrebel.springws.cbp.AbstractJaxb2PayloadMethodProcessorCBP;
import org.zeroturnaround.jrebel.springws.cbp.AbstractMethodEndpointMappingCBP;
import org.zeroturnaround.jrebel.springws.cbp.CommonsXsdSchemaCollectionCBP;
import org.zeroturnaround.jrebel.springws.cbp.DefaultWsdl11DefinitionCBP;
import org.zeroturnaround.jrebel.springws.cbp.MessageDispatcherCBP;
import org.zeroturnaround.jrebel.springws.cbp.SimpleXsdSchemaCBP;
import org.zeroturnaround.jrebel.springws.cbp.WebServiceTemplateCBP;
import org.zeroturnaround.jrebel.springws.cbp.WsdlDefinitionHandlerAdapterCBP;

/**
 * This is Spring WS plugin.
 */
public class SpringWSPlugin implements Plugin {

  @Override
  public void preinit() {
    // The plugin's own loader is passed with every registration below, so all nine processors
    // share the same loader context.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // Target classes are given as string names rather than class literals, so the plugin never
    // links against Spring WS classes itself.
    integration.addIntegrationProcessor(cl, "org.springframework.ws.server.MessageDispatcher", new MessageDispatcherCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.ws.transport.http.WsdlDefinitionHandlerAdapter", new WsdlDefinitionHandlerAdapterCBP());
    // The abstract method mapping base and its annotation subclass are registered separately, each
    // with its own processor.
    integration.addIntegrationProcessor(cl, "org.springframework.ws.server.endpoint.mapping.AbstractMethodEndpointMapping", new AbstractMethodEndpointMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.ws.server.endpoint.mapping.AbstractAnnotationMethodEndpointMapping", new AbstractAnnotationMethodEndpointMappingCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.ws.server.endpoint.adapter.method.jaxb.AbstractJaxb2PayloadMethodProcessor", new AbstractJaxb2PayloadMethodProcessorCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.ws.client.core.WebServiceTemplate", new WebServiceTemplateCBP());
    // These three registrations cover WSDL definition and XSD schema classes, which relate to the
    // WSDL republishing listed in the description.
    integration.addIntegrationProcessor(cl, "org.springframework.ws.wsdl.wsdl11.DefaultWsdl11Definition", new DefaultWsdl11DefinitionCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.xml.xsd.commons.CommonsXsdSchemaCollection", new CommonsXsdSchemaCollectionCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.xml.xsd.SimpleXsdSchema", new SimpleXsdSchemaCBP());
  }

  /**
   * A class resource lookup finds the class without loading it; a null result means the marker
   * class is absent.
   */
  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // only active when a supported Spring WS version is on the classpath
    return crs.getClassResource("org.springframework.ws.server.SmartEndpointInterceptor") != null;
  }

  @Override
  public String getId() {
    // Identifier string, unlike the human-readable name below.
    return "springws_plugin";
  }

  @Override
  public String getName() {
    return "Spring WS plugin";
  }

  @Override
  public String getDescription() {
    // Two HTML list items are concatenated with no surrounding list tag.
    return "<li>Reloads endpoint mappings when classes have changed (annotation-driven conf) or new endpoint is added in via xml (xml conf)</li>"
         + "<li>Republishes wsdl after xsd is changed (when using dynamicWsdlDefinition)</li>";
  }

  @Override
  public String getAuthor() {
    // Author and website both return null.
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }


}
