package org.zeroturnaround.jrebel.springws.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Gives method endpoint mappings jrReinitialize (see JrReinitialize, which
 * AbstractAnnotationMethodEndpointMappingCBP adds): the endpoint map is emptied, so registerEndpoint
 * takes each endpoint again instead of failing on a duplicate, and the endpoints are found again.
 */
public class AbstractMethodEndpointMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {" +
        "  endpointMap.clear();" +
        "  initApplicationContext();" +
        "}", ctClass));
  }

}
