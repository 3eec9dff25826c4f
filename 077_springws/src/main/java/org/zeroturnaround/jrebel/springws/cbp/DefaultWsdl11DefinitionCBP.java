package org.zeroturnaround.jrebel.springws.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.springws.JrDefaultWsdl11Definition;
import org.zeroturnaround.jrebel.springws.WsdlReloader;

/**
 * Makes DefaultWsdl11Definition a JrDefaultWsdl11Definition: once built, it starts a WsdlReloader
 * on its schemas, and jrReload rebuilds it when one of them changed.
 */
public class DefaultWsdl11DefinitionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.ws.wsdl.wsdl11.provider");
    cp.importPackage(WsdlReloader.class.getName());

    ctClass.addInterface(cp.get(JrDefaultWsdl11Definition.class.getName()));
    ctClass.addField(CtField.make("private volatile WsdlReloader jrReloader;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public InliningXsdSchemaTypesProvider jrGetTypesProvider() {" +
        "  return typesProvider;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrReload() {" +
        "  if (jrReloader != null) {" +
        "    jrReloader.reload();" +
        "  }" +
        "}", ctClass));
    // The reloader's rebuild calls afterPropertiesSet again; only the first call starts one.
    ctClass.getDeclaredMethod("afterPropertiesSet").insertAfter("if (jrReloader == null) {" +
        "  jrReloader = new WsdlReloader(this);" +
        "}");
  }

}
