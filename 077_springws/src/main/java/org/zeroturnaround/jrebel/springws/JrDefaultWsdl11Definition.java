/*
 * Gives WsdlReloader the definition's inlining types provider, and through InitializingBean an
 * afterPropertiesSet to re-run once its schemas change.
 */
package org.zeroturnaround.jrebel.springws;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.ws.wsdl.wsdl11.provider.InliningXsdSchemaTypesProvider;

public interface JrDefaultWsdl11Definition extends InitializingBean {
  void jrReload();

  InliningXsdSchemaTypesProvider jrGetTypesProvider();
}
