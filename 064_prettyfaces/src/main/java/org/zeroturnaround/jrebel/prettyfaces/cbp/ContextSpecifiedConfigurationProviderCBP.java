/*
 * Instruments loadConfiguration so that the config file names returned by getConfigFilesList are
 * resolved against the servlet context and registered with PrettyReloadHelper as monitored files.
 */
package org.zeroturnaround.jrebel.prettyfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.prettyfaces.PrettyReloadHelper;

/**
 * Add monitoring of configuration files.
 */
public class ContextSpecifiedConfigurationProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The list from getConfigFilesList is kept in $_ and returned unchanged; registration happens
    // only when servletContext is a RebelServletContext, because the helper resolves real paths
    // through that type, and otherwise the files are not monitored.
    CBPs.process(cp, ctClass)
        .importClass(RebelServletContext.class)
        .importClass(PrettyReloadHelper.class)
        .instrument("loadConfiguration", new JavassistUtil.MethodCallReplaceEditor(
            "getConfigFilesList",
            "$_ = $proceed($$);"
            + "if (servletContext instanceof RebelServletContext) {"
            + "  PrettyReloadHelper.registerConfiguration((RebelServletContext) servletContext, $_);"
            + "}"
        ));
  }
}
