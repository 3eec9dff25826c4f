package org.zeroturnaround.javarebel.was.jaxrs;

/**
 * Implemented by the patched JaxRsModuleInfo: keeps what is needed to rescan the module and to
 * publish new endpoints.
 */
public interface JrJaxRsModuleInfo {

  void setJrJaxRsModuleInfoBuilder(JrJaxRsModuleInfoBuilder builder);

  JrJaxRsModuleInfoBuilder getJrJaxRsModuleInfoBuilder();

  void registerJrJaxRsWebEndpoint(Object servletContext, String servletName, JrJaxRsWebEndpoint endpoint, Object servletConfig, JrIBMRestServlet servlet);

  void jrSetJaxRsModuleMetaData(Object jaxRsModuleMetaData);

  void jrStorePublisherAndContext(Object publisher, Object context);

  void jrPublishEndpoint(Object endpointInfo);

  /** @return the EndpointInfo, or a List of them, kept for the class; null if none. */
  Object jrGetEndpointInfoByClass(String className);

  void reloadWebapp();
}
