/*
 * Reports a bean context's dirty state and its old schedules, grouped by method.
 */
package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public interface JrBeanContext {
  boolean jrIsDirty();

  Map<Method, List<JrScheduleData>> jrGetOldSchedules();
}
