/*
 * Makes the processed class implement JrModuleFile. Each instance gets its own WsdlCompositeCache
 * in a final field, returned by getWsdlCache, and jrClear delegates to the class's clearFiles.
 * WASWSDLGeneratorCBP reads and fills this cache through a JrModuleFile cast.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.was.WsdlCompositeCache;
import org.zeroturnaround.jrebel.integration.axis2.was.contracts.JrModuleFile;

public class ModuleFileImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The import lets the injected field and method source name WsdlCompositeCache by its simple
    // name.
    cp.importPackage(WsdlCompositeCache.class.getName());
    ctClass.addInterface(cp.get(JrModuleFile.class.getName()));
    ctClass.addField(CtField.make("private final WsdlCompositeCache wsdlCache = new WsdlCompositeCache();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public WsdlCompositeCache getWsdlCache() { " + " return wsdlCache;" + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrClear() { " + " clearFiles();" + "}", ctClass));
  }
}
