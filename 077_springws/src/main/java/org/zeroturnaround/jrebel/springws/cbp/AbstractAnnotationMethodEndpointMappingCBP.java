/*
 * Adds only the JrReinitialize interface to the endpoint mapping class, so that the dispatch code
 * MessageDispatcherCBP injects calls jrReinitialize on it after a class reload.
 */
package org.zeroturnaround.jrebel.springws.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.springws.JrReinitialize;

public class AbstractAnnotationMethodEndpointMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrReinitialize.class.getName()));
  }

}
