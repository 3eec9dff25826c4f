/*
 * Reloads the XSD schemas behind a Spring-WS WSDL definition and then rebuilds the definition, so
 * changed schema types show up in the served WSDL. Private fields of the definition and of the
 * commons schema collection are opened once through reflection when the class loads. The public
 * entry point accepts only DefaultWsdl11Definition and logs rather than throws on failure. Schemas
 * are refreshed before the definition itself.
 */
package org.zeroturnaround.jrebel.springws;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.ws.wsdl.wsdl11.DefaultWsdl11Definition;
import org.springframework.ws.wsdl.wsdl11.provider.InliningXsdSchemaTypesProvider;
import org.springframework.xml.xsd.SimpleXsdSchema;
import org.springframework.xml.xsd.XsdSchema;
import org.springframework.xml.xsd.XsdSchemaCollection;
import org.springframework.xml.xsd.commons.CommonsXsdSchemaCollection;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class WsdlRedeployer {

  private static final Logger logger = LoggerFactory.getInstance().prefix("SpringWSPlugin - ");

  /**
   * Null when the class or field cannot be found, which turns every redeploy into a no-op.
   */
  private static final Field typesProviderField = getField("org.springframework.ws.wsdl.wsdl11.DefaultWsdl11Definition", "typesProvider");

  private static final Field xmlSchemasField = getField("org.springframework.xml.xsd.commons.CommonsXsdSchemaCollection", "xmlSchemas");

  private static final Field schemaCollectionField = getField("org.springframework.xml.xsd.commons.CommonsXsdSchemaCollection", "schemaCollection");

  public static void redeployDefinitions(Object definition, WebApplicationContext appContext) {
    
    if (definition instanceof DefaultWsdl11Definition) {
      try {
        redeployDefinitions((DefaultWsdl11Definition) definition);
      } catch (Exception e) {
        logger.errorEcho(e);
      }
    } else {
      logger.info("Skipping WSDL redeploy: unsupported definition " + MiscUtil.identityToString(definition));
    }
  }

  private static void redeployDefinitions(DefaultWsdl11Definition wsdlDef) throws Exception {

    if (typesProviderField == null) {
      return;
    }

    InliningXsdSchemaTypesProvider provider = (InliningXsdSchemaTypesProvider) typesProviderField.get(wsdlDef);

    XsdSchemaCollection coll = provider.getSchemaCollection();

    if (coll instanceof CommonsXsdSchemaCollection) {
      // either this will be just a single commons collection
      schemaCollectionField.set(coll, new XmlSchemaCollection());

      // Swapping in an empty XmlSchemaCollection and clearing this list lets afterPropertiesSet
      // parse the XSD resources again, so old schemas do not sit beside the new ones.
      List<?> xmlSchemas = (List<?>) xmlSchemasField.get(coll);
      xmlSchemas.clear();

      ((CommonsXsdSchemaCollection) coll).afterPropertiesSet();

    } else {
      // or some other collection, whose schemas are reloaded one by one
      for (XsdSchema schema : coll.getXsdSchemas()) {
        // Only SimpleXsdSchema can be reloaded here; each other schema logs one message.
        if (schema instanceof SimpleXsdSchema) {
          ((SimpleXsdSchema) schema).afterPropertiesSet();
        } else {
          logger.echo("Unable to reload XSD definitions - no supported implementation found");
        }
      }
    }
    
    // Runs last so the rebuilt WSDL inlines the freshly loaded schemas.
    wsdlDef.afterPropertiesSet();
  }

  private static Field getField(String declaring, String fieldName) {

    try {
      Field f = Class.forName(declaring).getDeclaredField(fieldName);
      f.setAccessible(true);
      return f;

    } catch (NoSuchFieldException e) {
      logger.warn(fieldName + " in " + declaring, e);

    } catch (Throwable t) {
      /* NOOP */
    }

    return null;
  }
}
