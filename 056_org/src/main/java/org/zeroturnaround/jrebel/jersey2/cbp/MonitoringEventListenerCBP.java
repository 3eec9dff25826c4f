/*
 * Makes onEvent(ApplicationEvent) return at once during a JR_JERSEY2_RELOAD once the
 * monitoringStatisticsProcessor field is set, so such events are dropped while reloading.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MonitoringEventListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        CtMethod onEvent = ctClass.getDeclaredMethod("onEvent", cp.get(new String[]{"org.glassfish.jersey.server.monitoring.ApplicationEvent"}));
        // The check compiles against the target class's own monitoringStatisticsProcessor field.
        // Until that field is set, events are still handled normally, even during reload.
        onEvent.insertBefore("if (monitoringStatisticsProcessor != null && MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) {" +
                "  return;" +
                "}");
    }
}
