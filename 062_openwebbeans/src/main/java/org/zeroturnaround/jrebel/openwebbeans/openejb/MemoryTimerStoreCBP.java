/*
 * Makes the in-memory timer store class implement JrTimerStore by adding jrCreateCalendarTimer.
 * That method takes a ScheduleData and delegates to the class's existing createCalendarTimer,
 * passing the schedule's expression and config as separate arguments.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MemoryTimerStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports let the unqualified type names in the generated source resolve when Javassist
    // compiles it.
    cp.importPackage("org.apache.openejb.core.timer");
    cp.importPackage("java.lang.reflect");
    ctClass.addInterface(cp.get(JrTimerStore.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public TimerData jrCreateCalendarTimer(EjbTimerServiceImpl timerService, String deploymentId, Object primaryKey, Method timeoutMethod, "
        + "   ScheduleData scheduleData, boolean auto) throws TimerStoreException {"
        + "  return createCalendarTimer(timerService, deploymentId, primaryKey, timeoutMethod, scheduleData.getExpression(), scheduleData.getConfig(), auto);"
        + "}", ctClass));
  }
}
