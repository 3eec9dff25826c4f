/*
 * Patches the commons XSD schema collection class to implement JrCommonsXsdSchemaCollection. It
 * adds three methods that read or replace the class's own fields: one assigns schemaCollection,
 * one returns xmlSchemas and one returns xsdResources. The patch runs only when the class pool can
 * see the XmlSchemaCollection class. The caching policy is keyed on that same check.
 */
package org.zeroturnaround.jrebel.springws.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.springws.JrCommonsXsdSchemaCollection;

public class CommonsXsdSchemaCollectionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The generated methods refer to XmlSchemaCollection, so the class is left unpatched when that
    // type cannot be loaded.
    if(!hasXmlSchemaCollectionClass(cp)) {
      LoggerFactory.getLogger("SpringWS").info("Skip patching CommonsXsdSchemaCollection");
      return;
    }
    // These imports let the source strings below use short type names such as XmlSchemaCollection,
    // Resource and List.
    cp.importPackage("org.apache.ws.commons.schema");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrCommonsXsdSchemaCollection.class.getName()));
    CtField field = ctClass.getDeclaredField("schemaCollection");
    // Removes final so that jrSetSchemaCollection can reassign the field after construction.
    field.setModifiers(field.getModifiers() & ~Modifier.FINAL);

    ctClass.addMethod(CtNewMethod.make("public void jrSetSchemaCollection(XmlSchemaCollection collection) {" +
        "  this.schemaCollection = collection;" +
        "}", ctClass));

    // The source uses a raw List because Javassist's source compiler does not accept generics.
    ctClass.addMethod(CtNewMethod.make("public List jrGetXmlSchemas() {" +
        "  return xmlSchemas;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Resource[] jrGetXsdResources() {" +
      "  return xsdResources;" +
      "}", ctClass));
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached bytecode is keyed on whether XmlSchemaCollection was present, so a patched result is
    // never reused for a pool that lacks it, or the reverse.
    return CachingPolicy.keyOnFlags(hasXmlSchemaCollectionClass(cp));
  }

  private boolean hasXmlSchemaCollectionClass(ClassPool cp) {
    return cp.getOrNull("org.apache.ws.commons.schema.XmlSchemaCollection") != null;
  }
}
