/*
 * Hooks that CommonsXsdSchemaCollectionCBP adds to a schema collection class, letting WsdlReloader
 * read its XSD resources, swap in a fresh XmlSchemaCollection and clear its parsed schemas before
 * calling afterPropertiesSet again.
 */
package org.zeroturnaround.jrebel.springws;

import java.util.List;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

public interface JrCommonsXsdSchemaCollection extends InitializingBean {
  void jrSetSchemaCollection(XmlSchemaCollection schemaCollection);

  List<XmlSchema> jrGetXmlSchemas();

  Resource[] jrGetXsdResources();
}
