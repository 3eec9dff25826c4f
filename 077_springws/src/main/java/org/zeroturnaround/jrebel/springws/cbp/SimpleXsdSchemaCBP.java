/*
 * Makes Spring's simple XSD schema class implement JrSimpleXsdSchema by adding a getter for its
 * xsdResource field. WsdlReloader uses that getter to find the schema's file and watch it.
 */
package org.zeroturnaround.jrebel.springws.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.springws.JrSimpleXsdSchema;

public class SimpleXsdSchemaCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    cp.importPackage("org.springframework.core.io");

    ctClass.addInterface(cp.get(JrSimpleXsdSchema.class.getName()));
    // Returns the field directly; the Resource short name resolves through the package imported
    // above.
    ctClass.addMethod(CtNewMethod.make("public Resource jrGetXsdResource() {" +
          "  return xsdResource;" +
          "}", ctClass));
  }

}
