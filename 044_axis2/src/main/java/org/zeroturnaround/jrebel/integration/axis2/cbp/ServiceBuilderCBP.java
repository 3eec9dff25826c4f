/*
 * Patches ServiceBuilder.populateService so that, afterwards, the class named by the service's
 * ServiceClass parameter is loaded through the service's own class loader and registered with
 * Axis2Reloader.
 */
package org.zeroturnaround.jrebel.integration.axis2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.axis2.Axis2Reloader;

public class ServiceBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // All three null checks must pass, and the class name is trimmed before loading; any load
    // failure is logged and swallowed, so populateService still completes.
    ctClass.getDeclaredMethod("populateService").insertAfter(
        "if (service != null && service.getClassLoader() != null && service.getParameter(\"ServiceClass\") != null) {" +
                "  try {" +
                "    Class klass =  service.getClassLoader().loadClass(((String)service.getParameter(\"ServiceClass\").getValue()).trim());" +
                "    " + Axis2Reloader.class.getName() + ".registerServiceClass(klass); " +
                "  } catch (Exception e) { " +
                "    org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"" + Axis2Reloader.class + "\").error(\"Failed to load class.\", e);" +
                "  }" +
                "}");
  }
}
