package org.zeroturnaround.jrebel.openwebbeans.openejb;

import java.lang.reflect.Method;

import org.apache.openejb.core.timer.EjbTimerServiceImpl;
import org.apache.openejb.core.timer.ScheduleData;
import org.apache.openejb.core.timer.TimerData;
import org.apache.openejb.core.timer.TimerStoreException;

/**
 * Added to MemoryTimerStore by MemoryTimerStoreCBP: creates a calendar timer from a schedule.
 */
public interface JrTimerStore {

  TimerData jrCreateCalendarTimer(EjbTimerServiceImpl timerService, String deploymentId, Object primaryKey, Method timeoutMethod,
      ScheduleData scheduleData, boolean auto) throws TimerStoreException;
}
