/*
 * Exposes a single-schema bean's XSD resource so WsdlReloader can watch it and reinitialize it.
 */
package org.zeroturnaround.jrebel.springws;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

public interface JrSimpleXsdSchema extends InitializingBean {
  Resource jrGetXsdResource();
}
