package org.zeroturnaround.jrebel.prettyfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Counts an application without an explicit com.ocpsoft.pretty.DEVELOPMENT setting as being in
 * development, so PrettyConfigReloader checks the monitored files on each request.
 */
public class DefaultDevelopmentModeDetectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // An explicit "true" or "false" is kept; only the null answer (not set) becomes TRUE.
    ctClass.getDeclaredMethod("isDevelopmentMode").insertAfter(
        "if ($_ == null) {"
        + "  $_ = Boolean.TRUE;"
        + "}"
    );
  }
}
