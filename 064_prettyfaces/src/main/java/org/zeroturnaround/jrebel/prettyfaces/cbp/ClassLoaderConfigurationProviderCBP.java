/*
 * Instruments the provider's loadConfiguration so that each configuration resource found through
 * getResources is registered with PrettyReloadHelper for file monitoring.
 */
package org.zeroturnaround.jrebel.prettyfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.prettyfaces.PrettyReloadHelper;

/**
 * Add monitoring of configuration files.
 */
public class ClassLoaderConfigurationProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The original call is made twice: the first enumeration goes back to the provider unchanged
    // while the second is walked by the helper, so registration cannot exhaust the one the
    // provider reads.
    CBPs.process(cp, ctClass)
        .importClass(PrettyReloadHelper.class)
        .instrument("loadConfiguration", new JavassistUtil.MethodCallReplaceEditor(
            "getResources",
            "$_ = $proceed($$);"
            + "PrettyReloadHelper.registerConfiguration($proceed($$));"
        ));
  }
}
