/*
 * Inside addAdapter, every containsKey call reports false while the register-endpoint monitor is
 * active. An adapter is then added even when its key is already present, and outside that monitor
 * the original check applies.
 */
package org.zeroturnaround.jrebel.glassfish.ws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JAXWSAdapterRegistryContextAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // This must equal WSServletContextListenerCBP.REGISTER_ENDPOINT_MONITOR_KEY, because that
    // listener's reload enters and exits the monitor under that name.
    final String monitorKey = "REGISTER_ENDPOINT_MONITOR_KEY";

    ctClass.getDeclaredMethod("addAdapter").instrument(new JavassistUtil.MethodCallReplaceEditor(
        "containsKey",
        "{ if (MonitorUtil.isActive(\""+monitorKey+"\")) $_ = false; else $_ = $proceed($$); }"
      )
    );
  }
}
