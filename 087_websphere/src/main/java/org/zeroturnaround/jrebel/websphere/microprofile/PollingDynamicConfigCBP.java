/*
 * Patches the polling config class so that a source which reports itself as a monitored
 * JrConfigSource gets polled even when it was configured with an interval of 0. The check runs at
 * the start of `start`, before the original body reads `interval`, and it sets `interval` to 1000.
 */
package org.zeroturnaround.jrebel.websphere.microprofile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class PollingDynamicConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(JrConfigSource.class.getName());

    // The final modifier is removed so that the code injected into `start` can assign to
    // `interval`.
    JavassistUtil.removeFinalModifer(ctClass, "interval");

    // Non-zero intervals are left as configured. Sources that are not JrConfigSource, or that
    // return false, keep interval 0.
    ctClass.getDeclaredMethod("start").insertBefore("if (source instanceof JrConfigSource && ((JrConfigSource)source).isJrConfigSource() && interval == 0) {"
            + "  LoggerFactory.getLogger(\"WebSphere\").info(\"ConfigSource made reloadable {}\", id);"
            + "  interval = 1000;"
            + "}");
  }
}
