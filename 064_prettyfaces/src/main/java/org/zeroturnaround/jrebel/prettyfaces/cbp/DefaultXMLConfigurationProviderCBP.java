/*
 * Makes loadConfiguration first register the default PrettyFaces config file, resolved to a real
 * path through the servlet context, with PrettyReloadHelper before any loading runs.
 */
package org.zeroturnaround.jrebel.prettyfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.prettyfaces.PrettyReloadHelper;

/**
 * Add monitoring of configuration files.
 */
public class DefaultXMLConfigurationProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // If the servlet context resolves no real path, the helper receives null and skips monitoring.
    CBPs.process(cp, ctClass)
        .importClass(PrettyReloadHelper.class)
        .insertBefore("loadConfiguration",
          "PrettyReloadHelper.registerConfiguration(servletContext.getRealPath(DEFAULT_PRETTY_FACES_CONFIG));"
        );
  }
}
