package org.zeroturnaround.jrebel.openwebbeans.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes ScheduleData a JrScheduleData: toJrString writes out the schedule expression and whether
 * the timer is persistent, so OpenEjbReloader can tell whether a bean's schedules changed.
 */
public class ScheduleDataCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrScheduleData.class.getName()));
    ctClass.addMethod(CtNewMethod.make(""
        + "public String toJrString() {"
        + "  javax.ejb.ScheduleExpression e = getExpression();"
        + "  StringBuilder sb = new StringBuilder();"
        + "  if (e != null) {"
        + "    sb.append(\"second=\").append(e.getSecond())"
        + "      .append(\";minute=\").append(e.getMinute())"
        + "      .append(\";hour=\").append(e.getHour())"
        + "      .append(\";dayOfMonth=\").append(e.getDayOfMonth())"
        + "      .append(\";month=\").append(e.getMonth())"
        + "      .append(\";dayOfWeek=\").append(e.getDayOfWeek())"
        + "      .append(\";year=\").append(e.getYear())"
        + "      .append(\";timezone=\").append(e.getTimezone())"
        + "      .append(\";start=\").append(e.getStart())"
        + "      .append(\";end=\").append(e.getEnd());"
        + "  }"
        + "  if (getConfig() != null) {"
        + "    sb.append(\";persistent=\").append(getConfig().isPersistent())"
        + "      .append(\";info=\").append(getConfig().getInfo());"
        + "  }"
        + "  return sb.toString();"
        + "}", ctClass));
  }
}
