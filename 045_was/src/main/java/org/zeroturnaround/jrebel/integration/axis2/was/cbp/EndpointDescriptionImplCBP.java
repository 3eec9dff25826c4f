/*
 * Wraps generateWSDL in a stop watch that logs under the integration's log name with the label
 * EndpointDescriptionImpl#generateWSDL, so each WSDL generation is timed.
 */
package org.zeroturnaround.jrebel.integration.axis2.was.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EndpointDescriptionImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod generateWSDL = ctClass.getDeclaredMethod("generateWSDL");
    JavassistUtil.createMethodStopWatch(generateWSDL, "WebSphere-Axis2", "EndpointDescriptionImpl#generateWSDL");
  }

  /**
   * The cache key includes whether the logger is enabled, so bytecode instrumented under one
   * logging state is not reused from the cache under the other.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader classLoader) {
    return CachingPolicy.keyOnFlags(LoggerFactory.getLogger("WebSphere-Axis2").isEnabled());
  }
}
