package org.zeroturnaround.jrebel.springws.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.springws.JrDefaultWsdl11Definition;

/**
 * Before a WSDL is served, its definition rebuilds itself where one of its XSD files changed.
 */
public class WsdlDefinitionHandlerAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String reloadable = JrDefaultWsdl11Definition.class.getName();
    ctClass.getDeclaredMethod("handle").insertBefore("if ($3 instanceof " + reloadable + ") {" +
        "  ((" + reloadable + ") $3).jrReload();" +
        "}");
  }

}
