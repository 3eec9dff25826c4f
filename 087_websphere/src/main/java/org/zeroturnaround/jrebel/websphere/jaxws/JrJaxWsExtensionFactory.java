package org.zeroturnaround.jrebel.websphere.jaxws;

public interface JrJaxWsExtensionFactory {
  void jrRecreateExtensionProcessor(Object servletContextObj);
}
